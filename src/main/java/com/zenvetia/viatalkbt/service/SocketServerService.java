/*
 * Runs a TCP server on port 1111 for a PC peer and keeps checking that the peer is still
 * reachable. onCreate starts a background thread that accepts one client at a time, reads a header
 * and payload through SocketUtility, and answers TestConnect status notifications with
 * TestConnectSuccess. The first peer to complete that handshake becomes the shared static
 * destination address. Static runnables posted on the static mHandler then connect out to that
 * address: a self-rescheduling 60-second check, a one-shot check whose result goes to a caller's
 * Handler, and a delayed Abort notice. Failed checks clear the address and notify the static
 * listener.
 */
package com.zenvetia.viatalkbt.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.fragment.ConnectToPCByWifiDlg;
import com.zenvetia.viatalkbt.listener.SocketServerListener;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.utility.CommonUtility;
import com.zenvetia.viatalkbt.utility.SocketUtility;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class SocketServerService extends IntentService {

	/**
	 * Static, so the server thread, every outbound runnable and all callers share one listener;
	 * replacing it redirects every later callback.
	 */
	private static SocketServerListener mSocketServerListener;

	private static final String TAG = "SocketServerService_josh";

	/**
	 * Used both for listening and as the port of the PC address built from an accepted client, so
	 * outbound packets go to this same port on the PC.
	 */
	public static final int SERVER_PORT = 1111; /* 使用port 1111 */

	/**
	 * Null means no PC is known. It is set by the first successful incoming TestConnect and
	 * cleared when any connect check fails, which lets the next incoming TestConnect register a
	 * peer again.
	 */
	private static InetSocketAddress mDestinationAddress = null;

	private static ConnectToPCByWifiDlg mConnectToPCByWifiDlg;

	/**
	 * When true, the periodic check skips its network attempt but still reschedules itself, so
	 * checking resumes on the next tick after resumeConnectionCheck.
	 */
	private static boolean mIsCheckPause = false;

	/**
	 * A non-null value is what isFileTransferring reports as a transfer in progress.
	 */
	private static FileReceiveInfo mFileReceiveInfo;

	// 檢查連結。每60_SECONDS一次
	private static Handler mHandler = new Handler();

	/**
	 * Opened by ServerSocketThread and closed by onDestroy, which unblocks a pending accept.
	 */
	private ServerSocket mServerSocket;

	/**
	 * Cleared only in onDestroy; the accept loop tests it once per client.
	 */
	private boolean mIsRunSocketServer = true;

	/**
	 * Set by checkConnecting and read later on the one-shot check's worker thread.
	 */
	private static Handler mForPollingPCHandler;

	/**
	 * Holds a path, file size and segment count, stored through the static setFileReceiveInfo.
	 */
	public static class FileReceiveInfo {
		public String mPath;
		public long mFileSize;
		public int mTotalSegment;

		public FileReceiveInfo(String aPath, long aFileSize, int aTotalSegment) {
			mPath = aPath;
			mFileSize = aFileSize;
			mTotalSegment = aTotalSegment;
		}

		/**
		 * Compares paths by value; a null mPath makes this throw rather than return false.
		 */
		public boolean pathEquils(String aPath) {
			if (mPath.equals(aPath))
				return true;
			else
				return false;
		}
	}

	public SocketServerService() {
		super("MySocketService");
	}

	/**
	 * Opens the server socket on a new thread, then schedules the first periodic check 60 seconds
	 * later; resetting mIsCheckPause clears any pause left from an earlier instance, because the
	 * flag is static.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		ServerSocketThread serverSocketThread = new ServerSocketThread();
		serverSocketThread.start();
		log("SocketServerService onCreate()");
		mIsCheckPause = false;
		mHandler.postDelayed(mConnectCheckRunnable, 60 * 1000);
	}

	/**
	 * Does nothing; all work happens on ServerSocketThread and the Handler runnables.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
	}

	/**
	 * Closing the server socket makes a blocked accept throw, and clearing the flag then ends the
	 * loop. Removing mConnectCheckRunnable stops the 60-second cycle, which would otherwise repost
	 * itself forever.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mServerSocket != null) {
			try {
				log("SocketServerService onDestroy()");
				mServerSocket.close();
				mServerSocket = null;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		mIsRunSocketServer = false;
		mHandler.removeCallbacks(mConnectCheckRunnable);
	}

	/**
	 * Binds once, then handles clients strictly one after another; a client that sends nothing
	 * holds the loop until the 60-second read timeout.
	 */
	private class ServerSocketThread extends Thread {

		public void run() {
			// If binding fails, for example when the port is already taken, this stays true and
			// the thread ends without ever listening.
			boolean iIsError = false;

			try {
				// Any earlier server socket is closed first so the new one can bind the same port.
				if (mServerSocket == null) {
					mServerSocket = new ServerSocket(SERVER_PORT);
				} else {
					mServerSocket.close();
					mServerSocket = new ServerSocket(SERVER_PORT);
				}

			} catch (Exception e) {
				e.printStackTrace();
				log("SocketServerService ServerSocketThread  Exception: " + e);
				iIsError = true;
			}

			if (!iIsError) {
				while (mIsRunSocketServer) {
					try {
						log("SocketServerService ServerSocketThread 60 second before mServerSocket.accept()");
						Socket client = mServerSocket.accept();
						log("SocketServerService ServerSocketThread 60 second after mServerSocket.accept()");

						// A stalled read throws SocketTimeoutException after 60 seconds; the catch
						// below logs it and the loop continues with the next accept.
						client.setSoTimeout(60 * 1000);
						OutputStream os = client.getOutputStream();

						SocketUtility.ProtocolHeader protocolHeader = SocketUtility
								.readNextHeader(client);
						byte[] data = SocketUtility.readData(client,
								protocolHeader.mDataSize);
						log("SocketServerService ServerSocketThread protocolHeader.mCategory: "
								+ protocolHeader.mCategory);

						// Any other category is closed without a reply.
						if (protocolHeader.mCategory == Define.Protocol.Category.StatusNotification) {
							log("SocketServerService ServerSocketThread Get StatusNotification packet");
							byte byteSubject = data[0];
							// Little-endian 16-bit code: data[1]=0x05 and data[2]=0x01 give 0x0105
							// = 261. Java bytes are signed, so a byte above 0x7F is sign-extended
							// before the addition.
							char errorCode = (char) (data[1] + (data[2] << 8));
							log("SocketServerService ServerSocketThread byteSubject: "
									+ byteSubject);
							// The reply echoes the request's GUID with subject TestConnectSuccess
							// and two zero payload bytes; the PC sees it before any local state
							// changes.
							if (byteSubject == Define.StatusNotification.Subject.TestConnect) {
								// 回傳接收到連線比對碼
								byte[] byteData = { 0x00, 0x00 };
								byte[] returnData;
								returnData = PacketManager
										.createStatusNotificationPacket(
												protocolHeader.mGuid, Define.StatusNotification.Subject.TestConnectSuccess,
												byteData);
								os.write(returnData);
								os.flush();

								// Only the first responding peer is adopted; later handshakes,
								// even from other hosts, leave the address unchanged until a
								// failed check clears it.
								if (getDestinationAddress() == null) {

									// 以連入端的IP設定傳送地址
									setDestinationAddress(new InetSocketAddress(
											client.getInetAddress(),
											SERVER_PORT));
									log("SocketServerService ServerSocketThread PC address client.getInetAddress(): "
											+ client.getInetAddress());

									// 確認連結後，把dialog關掉
									if (mConnectToPCByWifiDlg != null
											&& mConnectToPCByWifiDlg.isShowing()) {
										mConnectToPCByWifiDlg
												.showConnectionFinish();
									}

									if (mSocketServerListener != null) {
										log("SocketServerService ServerSocketThread mSocketServerListener != null");
										mSocketServerListener
												.onInitProcessFinish();
									} else {
										log("SocketServerService ServerSocketThread mSocketServerListener == null");
									}
								} else {
									log("SocketServerService ServerSocketThread c mSocketServerListener != null");
								}

								// 若此packet是用來確認連線，則最後需要回應。且後面不需在處理
								if (SocketUtility.readNextHeader(client) == null) {
									client.close();
								}
							} else {
								// Non-TestConnect notifications go to the listener along with the
								// still-open socket, so the listener can use it before it is
								// closed right after the call returns.
								mSocketServerListener
										.onStatusNotificationReceive(client,
												protocolHeader.mGuid,
												byteSubject, errorCode);
								client.close();
							}

						} else {
							client.close();
						}

						// Waits 50 ms between clients.
						Thread.sleep(50);
					} catch (SocketTimeoutException s) {
						log("SocketServerService ServerSocketThread SocketTimeoutException: "
								+ s);
						s.printStackTrace();
					} catch (Exception e) {
						log("SocketServerService ServerSocketThread exception: "
								+ e);
						e.printStackTrace();
					}

				}
				// Closes the server socket on the way out unless onDestroy already did.
				if (!mIsRunSocketServer) {

					try {
						if (mServerSocket != null
								&& !mServerSocket.isClosed()) {
							mServerSocket.close();
						}
						log("SocketServerService ServerSocketThread mServerSocket.close");

					} catch (Exception e) {
						log("SocketServerService ServerSocketThread Server Error e: "
								+ e);
						System.out.println("Server: Error");
						e.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Shows msg.obj as a toast for show_socket_info messages; anything else is ignored.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler2 = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == R.id.show_socket_info) {
				String info = (String) msg.obj;
				log("SocketServerService R.id.show_socket_info info: " + info);
				CommonUtility.toast(SocketServerService.this, info);
			}

		}
	};

	/**
	 * One-shot check started by checkConnecting. The network work runs on a new thread, and the
	 * outcome goes to mForPollingPCHandler as test_connect_to_pc_success or
	 * test_connect_to_pc_fail.
	 */
	private static Runnable mConnectCheckRunnable2 = new Runnable() {
		@Override
		public void run() {

			new Thread(new Runnable() {
				@Override
				public void run() {

					Socket client = null;
					try {
						// The 36-byte all-zero array fills the GUID position; in the server path,
						// the request's mGuid occupies that position.
						byte[] byteData = new byte[36];
						for (int i = 0; i < 36; i++) {
							byteData[i] = 0;
						}
						byte[] sendData = PacketManager
								.createStatusNotificationPacket(byteData,
										Define.StatusNotification.Subject.TestConnect, new byte[] { 0, 0 });

						client = new Socket();
						log("SocketServerService mConnectCheckRunnable2 testConnect  5秒即Timeout period mDestinationAddress:"
								+ mDestinationAddress);
						// Both connect and read are limited to 5 seconds, so a silent PC reaches
						// the timeout branch within about 10 seconds.
						client.connect(mDestinationAddress, 5 * 1000);
						client.setSoTimeout(5 * 1000);

						/* 送出此資料。 */
						DataOutputStream outputStream = new DataOutputStream(
								client.getOutputStream());
						outputStream.write(sendData);
						outputStream.flush();

						/* 取出回傳之封包。 */
						SocketUtility.ProtocolHeader protocolHeader = SocketUtility
								.readNextHeader(client);
						byte[] returnData = SocketUtility.readData(client,
								protocolHeader.mDataSize);

						byte byteSubject = returnData[0];
						// Same little-endian combination as in the server thread.
						int errorCode = (returnData[1] + (returnData[2] << 8));

						// A reply that is neither success nor error sends no message to the
						// polling handler.
						if (protocolHeader.mCategory == Define.Protocol.Category.StatusNotification
								&& byteSubject == Define.StatusNotification.Subject.TestConnectSuccess) {
							// Positive Response Packet
							mForPollingPCHandler
									.sendEmptyMessage(R.id.test_connect_to_pc_success);
							log("SocketServerService mConnectCheckRunnable2 TestConnect Success");
						} else if (protocolHeader.mCategory == Define.Protocol.Category.StatusNotification
								&& byteSubject == Define.StatusNotification.Subject.Error) {
							// Error Response Packet
							mForPollingPCHandler
									.sendEmptyMessage(R.id.test_connect_to_pc_fail);
							mSocketServerListener.onErrorReceive(
									protocolHeader.mGuid, (char) errorCode);

						}
						// Removes any copy of this runnable still queued from another
						// checkConnecting call.
						mHandler.removeCallbacks(mConnectCheckRunnable2);
					} catch (java.net.SocketTimeoutException s) {
						log("SocketServerService mConnectCheckRunnable2 TestConnect time out");
						// Forgets the PC so the next incoming TestConnect can register it again.
						mDestinationAddress = null;
						// Time Out
						mForPollingPCHandler
								.sendEmptyMessage(R.id.test_connect_to_pc_fail);
						mSocketServerListener.onConnectCheckFailed();
						mHandler.removeCallbacks(mConnectCheckRunnable2);
					} catch (Exception e) {
						e.printStackTrace();
						log("SocketServerService mConnectCheckRunnable2 TestConnect exception");
						mDestinationAddress = null;
						mForPollingPCHandler
								.sendEmptyMessage(R.id.test_connect_to_pc_fail);
						mSocketServerListener.onConnectCheckFailed();
						// Exception
						mHandler.removeCallbacks(mConnectCheckRunnable2);
					} finally {
						try {
							// Closes only a connected socket; a socket whose connect failed is
							// left as it is.
							if (client != null && client.isConnected()) {
								client.close();
							}
							log("SocketServerService mConnectCheckRunnable2 socket.close()");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}).start();
		}
	};

	/*
	 * 送出Abort通知封包給PC
	 */
	private static Runnable mobileAbortRunnable = new Runnable() {
		@Override
		public void run() {

			// Sends an Abort notification with payload 0x01, 0x00 and does not wait for a reply.
			// It runs 2 seconds after mobileAbort; unlike the checks, a failure here leaves
			// mDestinationAddress unchanged.
			new Thread(new Runnable() {

				@Override
				public void run() {

					Socket client = null;
					try {
						byte[] byteData = new byte[36];
						for (int i = 0; i < 36; i++) {
							byteData[i] = 0;
						}
						byte[] sendData = PacketManager
								.createStatusNotificationPacket(byteData,
										Define.StatusNotification.Subject.Abort, new byte[] { 0x01, 0x00 });

						client = new Socket();
						log("SocketServerService mobileAbortRunnable Abort  5秒即Timeout period mDestinationAddress:"
								+ mDestinationAddress);
						// With no destination set, Socket.connect throws IllegalArgumentException,
						// which the general catch only logs.
						client.connect(mDestinationAddress, 5 * 1000);
						client.setSoTimeout(5 * 1000);

						/* 送出此資料。 */
						DataOutputStream outputStream = new DataOutputStream(
								client.getOutputStream());
						outputStream.write(sendData);
						outputStream.flush();
						mHandler.removeCallbacks(mobileAbortRunnable);
					} catch (java.net.SocketTimeoutException s) {
						log("SocketServerService mobileAbortRunnable Abort time out");
						mHandler.removeCallbacks(mobileAbortRunnable);
					} catch (Exception e) {
						e.printStackTrace();
						log("SocketServerService mobileAbortRunnable Abort exception");
						mHandler.removeCallbacks(mobileAbortRunnable);
					} finally {
						try {

							if (client != null && client.isConnected()) {
								client.close();
							}
							log("SocketServerService mobileAbortRunnable socket.close()");
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}).start();

		}
	};

	/**
	 * Periodic check that runs only while a destination is known and checking is not paused. A
	 * successful reply is only logged, while errors go to onErrorReceive and timeouts clear the
	 * address.
	 */
	private static Runnable mConnectCheckRunnable = new Runnable() {
		@Override
		public void run() {
			if (mDestinationAddress != null && !mIsCheckPause) {

				new Thread(new Runnable() {

					@Override
					public void run() {

						Socket socket = null;
						try {
							byte[] byteData = new byte[36];
							for (int i = 0; i < 36; i++) {
								byteData[i] = 0;
							}
							byte[] sendData = PacketManager
									.createStatusNotificationPacket(byteData,
											Define.StatusNotification.Subject.TestConnect, new byte[] { 0, 0 });

							socket = new Socket();
							log("SocketServerService mConnectCheckRunnable TestConnect 30 seconds period mDestinationAddress:"
									+ mDestinationAddress);
							// Both the connect and the read use Define.SOCKET_TIME_OUT_SECONDS,
							// not the 5 seconds of the one-shot check.
							socket.connect(mDestinationAddress, Define.SOCKET_TIME_OUT_SECONDS * 1000);
							socket.setSoTimeout(Define.SOCKET_TIME_OUT_SECONDS * 1000);

							/* 送出此資料。 */
							DataOutputStream outputStream = new DataOutputStream(
									socket.getOutputStream());
							outputStream.write(sendData);
							outputStream.flush();

							/* 取出回傳之封包。 */
							SocketUtility.ProtocolHeader protocolHeader = SocketUtility
									.readNextHeader(socket);
							byte[] returnData = SocketUtility.readData(socket,
									protocolHeader.mDataSize);

							byte byteSubject = returnData[0];
							int errorCode = (returnData[1] + (returnData[2] << 8));

							if (protocolHeader.mCategory == Define.Protocol.Category.StatusNotification
									&& byteSubject == Define.StatusNotification.Subject.TestConnectSuccess) {
								// Positive Response Packet
								log("SocketServerService mConnectCheckRunnable TestConnect Success");
							} else if (protocolHeader.mCategory == Define.Protocol.Category.StatusNotification
									&& byteSubject == Define.StatusNotification.Subject.Error) {
								// Error Response Packet
								log("SocketServerService mConnectCheckRunnable TestConnect onErrorReceive() fail");
								mSocketServerListener.onErrorReceive(
										protocolHeader.mGuid, (char) errorCode);

							}

						} catch (java.net.SocketTimeoutException s) {
							log("SocketServerService ConnectCheckRunnable TestConnect SocketTimeoutException time out");
							// Clearing the address stops later ticks from probing until the PC
							// handshakes again.
							mDestinationAddress = null;
							// Time Out
							mSocketServerListener.onConnectCheckFailed();
						} catch (Exception e) {
							e.printStackTrace();
							log("SocketServerService ConnectCheckRunnable TestConnect exception");
							mDestinationAddress = null;
							// Exception
							mSocketServerListener.onConnectCheckFailed();
						} finally {
							try {
								// Closed whenever it was created, whether or not connect
								// succeeded.
								if (socket != null) {
									socket.close();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
				}).start();
			}
			log("SocketServerService ConnectCheckRunnable TestConnect period end");
			// Reposting happens right after the worker starts, not after it finishes, so a check
			// that takes longer than 60 seconds overlaps the next one.
			mHandler.postDelayed(mConnectCheckRunnable, 60 * 1000);
		}
	};

	/**
	 * The handler is stored before posting because the worker thread reads the static field when
	 * it reports.
	 */
	public static void checkConnecting(Handler aForPollingPCHandler) {
		mForPollingPCHandler = aForPollingPCHandler;
		mHandler.post(mConnectCheckRunnable2);
	}

	/**
	 * The 2-second delay happens on mHandler; the send itself runs on a new thread.
	 */
	public static void mobileAbort() {
		// Send Request Packet for Abort
		mHandler.postDelayed(mobileAbortRunnable, 2 * 1000);

	}

	public static void setSocketServerListener(
			SocketServerListener aSocketServerListener) {
		mSocketServerListener = aSocketServerListener;

		log("SocketServerService setSocketServerListener()");
	}

	public static void setFileReceiveInfo(FileReceiveInfo aFileReceiveInfo) {
		mFileReceiveInfo = aFileReceiveInfo;
	}

	public static FileReceiveInfo getFileReceiveInfo() {
		return mFileReceiveInfo;
	}

	/**
	 * True exactly when setFileReceiveInfo last stored a non-null value.
	 */
	public static boolean isFileTransferring() {
		if (mFileReceiveInfo != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Also called by the server thread on the first handshake, so a value set here is kept until a
	 * failed check clears it.
	 */
	public static void setDestinationAddress(InetSocketAddress aDestinationAddress) {
		mDestinationAddress = aDestinationAddress;
		log("SocketServerService setDestinationAddress() mDestinationAddress: "
				+ mDestinationAddress);
	}

	public static InetSocketAddress getDestinationAddress() {
		return mDestinationAddress;
	}

	/**
	 * Maps a Define.StatusNotification.Error code to a string resource and toasts it on the UI
	 * thread. Unmatched codes and a null activity produce no toast.
	 */
	public static void toastTransferError(final MainActivity aMainActivity,
			final int aContent) {

		if (aMainActivity != null) {

			aMainActivity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					// 1:Transfer Error 2:Not Enough Storage 3:File Too Large
					// 4:Path Too Long 5:Illegal File Name 6:File Type Error
					// 7:Permission Error 8:Unknown Error 9:BUSY
					if (aContent == Define.StatusNotification.Error.TransferError) {

						CommonUtility.toast(aMainActivity,
								aMainActivity
										.getString(R.string.str_error_transfer_error));
					} else if (aContent == Define.StatusNotification.Error.UnEnoughStorage) {

						CommonUtility
								.toast(aMainActivity,
										aMainActivity
												.getString(R.string.str_error_not_enough_storage));
					} else if (aContent == Define.StatusNotification.Error.FileTooLarge) {

						CommonUtility
								.toast(aMainActivity,
										aMainActivity
												.getString(R.string.str_error_file_too_large));
					} else if (aContent == Define.StatusNotification.Error.PathTooLong) {

						CommonUtility
								.toast(aMainActivity,
										aMainActivity
												.getString(R.string.str_error_path_too_long));
					} else if (aContent == Define.StatusNotification.Error.IllegalFileName) {

						CommonUtility
								.toast(aMainActivity,
										aMainActivity
												.getString(R.string.str_error_illegal_file_name));
					} else if (aContent == Define.StatusNotification.Error.FileTypeError) {

						CommonUtility
								.toast(aMainActivity,
										aMainActivity
												.getString(R.string.str_error_file_type_error));
					} else if (aContent == Define.StatusNotification.Error.PermissionError) {

						CommonUtility
								.toast(aMainActivity,
										aMainActivity
												.getString(R.string.str_error_permission_error));
					} else if (aContent == Define.StatusNotification.Error.UnknowError) {

						CommonUtility
								.toast(aMainActivity,
										aMainActivity
												.getString(R.string.str_error_unknown_error));
					} else if (aContent == Define.StatusNotification.Error.Busy) {

						CommonUtility.toast(aMainActivity,
								aMainActivity.getString(R.string.str_error_busy));
					}
				}

			});
		}
	}

	/**
	 * Replaces the static dialog reference; the server thread reports pairing completion only to
	 * the dialog shown most recently.
	 */
	public static void showConnectToPcDialog(Context aContext) {
		mConnectToPCByWifiDlg = new ConnectToPCByWifiDlg(aContext);
		mConnectToPCByWifiDlg.show();
	}

	/**
	 * Dismisses the dialog last created by either show method; if neither has run, the field is
	 * null.
	 */
	public static void dismissConnectToPCWifiDialog() {
		mConnectToPCByWifiDlg.dismiss();
	}

	/**
	 * Same as showConnectToPcDialog, but the dialog also receives the polling handler.
	 */
	public static void showConnectToPcDialogForTransfer(Context aContext,
			Handler aForPollingPCHandler) {
		mConnectToPCByWifiDlg = new ConnectToPCByWifiDlg(aContext,
				aForPollingPCHandler);
		mConnectToPCByWifiDlg.show();
	}

	/**
	 * Only the network attempt is skipped; the 60-second posting continues.
	 */
	public static void pauseConnectionCheck() {
		mIsCheckPause = true;
	}

	public static void resumeConnectionCheck() {
		mIsCheckPause = false;
	}

	/**
	 * Cancels the pending tick and starts a fresh 60-second countdown, so repeated calls push the
	 * next check further out.
	 */
	public static void refreshConnectionCheck() {
		mHandler.removeCallbacks(mConnectCheckRunnable);
		mHandler.postDelayed(mConnectCheckRunnable, 60 * 1000);
	}

	/**
	 * Every message goes out at debug level under TAG.
	 */
	private static void log(String log) {
		Log.d(TAG, log);
	}
}
