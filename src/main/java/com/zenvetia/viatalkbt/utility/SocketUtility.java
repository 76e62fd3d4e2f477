/*
 * Sends files over a connected socket using a framed protocol in which every packet starts with a
 * 43-byte head: version, category, encode type, a 36-byte GUID and a little-endian payload length.
 * Replies are read with readNextHeader and then readData for that length. Each transfer method
 * first sends a file-info packet and waits for a status notification accepting it. It then streams
 * the file body in writes of at most 1024 bytes, each guarded by a Timer that closes the socket if
 * the write stalls, and waits for a status notification confirming receipt. Progress goes to the
 * caller's Handler only while the dialog set through setFileTransferDlg is showing, and peer error
 * codes become toasts posted to the UI thread.
 */
package com.zenvetia.viatalkbt.utility;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.zenvetia.filetransfer.FileTransferDlg;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.fragment.VoiceFileFragment;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.manager.PacketManager;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Timer;
import java.util.TimerTask;

public class SocketUtility {
	/**
	 * Log tag for most messages in this class; the per-segment trace in transferOneFileWithSegment
	 * uses its own tag.
	 */
	private static String TAG = "SocketUtility_kai";
	/**
	 * Bundle key under which progress messages carry the cumulative count of body bytes written by
	 * the current call.
	 */
	public static final String KEY_TRANSFERED_SIZE = "KEY_TRANSFERED_SIZE";
	/**
	 * Message.what value of those progress messages, so the receiving Handler can tell them apart
	 * from its other messages.
	 */
	public static final int UPDATE_DLG_PROGRESSBAR = 835;
	/**
	 * Decoded form of the 43-byte packet head read by readNextHeader; mDataSize is how many
	 * payload bytes follow, and callers pass it straight to readData.
	 */
	public static class ProtocolHeader {
		public byte mVersion;
		public byte mCategory;
		public byte mEncodeType;
		public byte[] mGuid;
		public int mDataSize;
		
		public ProtocolHeader(byte aVersion, byte aCategory, byte aEncodeType, byte[] aGuid, int aDataSize)
		{
			mVersion = aVersion;
			mCategory = aCategory;
			mEncodeType = aEncodeType;
			mGuid = aGuid;
			mDataSize = aDataSize;
		}
	}
	
	/**
	 * Shared by all calls; progress messages are sent only while this is set and its dialog is
	 * showing, so with no dialog set, transfers run without progress updates.
	 */
	private static FileTransferDlg mFileTransferDlg;

	public static void setFileTransferDlg(FileTransferDlg aFileTransferDlg) {
		mFileTransferDlg = aFileTransferDlg;
	}
	
	/**
	 * Returns null when the socket is null or closed or the stream ends before 43 bytes arrive;
	 * every caller here reads mCategory from the result directly, so a null surfaces in the caller
	 * as a NullPointerException.
	 */
	public static ProtocolHeader readNextHeader(Socket socket) throws Exception
	{
		if (socket != null && !socket.isClosed())
		{		
			// readData reads on until the whole 43-byte head is in, as one read may return part of it.
			byte[] readBuffer = readData(socket, 43);
			if (readBuffer == null)
			{				
				return null;
			}
			
			// Layout: byte 0 version, byte 1 category, byte 2 encode type, bytes 3 to 38 the GUID,
			// bytes 39 to 42 the payload length.
			byte protocolVersion = readBuffer[0];
			byte mCategory = readBuffer[1];
			byte mEncodeType = readBuffer[2];
			
			byte[] mGuid = new byte[36];
			for (int i = 0; i < 36; i++)
			{
				mGuid[i] = readBuffer[3 + i];
			}
			
			// Little-endian, with indices 39 to 42 as the low to high bytes, so 0x10 0x27 0x00
			// 0x00 gives 0x2710 = 10000. Masking with 0xFF keeps a byte such as 0x80 from
			// sign-extending to a negative int before the shift.
			int mDataSize = (readBuffer[35+4] & 0xFF) + ((readBuffer[36+4] & 0xFF) << 8) + ((readBuffer[37+4] & 0xFF) << 16) + ((readBuffer[38+4] & 0xFF) << 24);
			
			return new ProtocolHeader(protocolVersion, mCategory, mEncodeType, mGuid, mDataSize);
		}
		return null;
	}
	
	/**
	 * Returns exactly aDataSize bytes or null. A size of zero yields an empty array without
	 * touching the stream; a negative size or a null or closed socket yields null.
	 */
	public static byte[] readData(Socket socket, int aDataSize) throws Exception
	{
		if (socket!= null && !socket.isClosed())
		{
			if (aDataSize < 0)
			{
				return null;
			}
			
			int readBytes = 0;
			
			InputStream inputStream = socket.getInputStream();
			ByteArrayOutputStream readBuffer = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			
			while (readBuffer.size() < aDataSize)
			{
				// Caps each read to what is still missing, so no bytes of the next packet are
				// consumed; for example, 2500 wanted are read as at most 1024, 1024, then 452.
				readBytes = inputStream.read(chunk, 0, Math.min(chunk.length, aDataSize - readBuffer.size()));
				// End of stream means the peer closed before the full payload arrived; the size
				// check below then falls through to null.
				if (readBytes == -1)
				{
					break;
				}
				readBuffer.write(chunk, 0, readBytes);
			}
			if (readBuffer.size() == aDataSize)
			{
				return readBuffer.toByteArray();
			}
		}
		return null;
	}
	
	/**
	 * Error replies carry the code as a little-endian 16-bit value after the subject byte, so
	 * {subject, 0x03, 0x01} gives 0x0103 = 259. Payloads shorter than three bytes yield 0.
	 */
	private static int readErrorCode(byte[] data)
	{
		if (data == null || data.length < 3)
		{
			return 0;
		}
		return (data[1] & 0xFF) + ((data[2] & 0xFF) << 8);
	}
	
	/**
	 * Boolean variant: false covers refusal, error reply and timeout alike, while exceptions other
	 * than a timeout are written to a file and rethrown to the caller. aHandler must be non-null
	 * whenever the dialog is showing, since progress is sent to it.
	 */
	public static boolean transferOneFile(final MainActivity aMainActivity, final Socket aSocket, byte[] aGuid, File aFile, String aFileName, final int aFileType, Handler aHandler) throws Exception
	{
		// Local holder so the anonymous TimerTask can set a flag the enclosing method reads; a
		// plain local boolean cannot be assigned from the inner class.
		class IsTimeOut {
			boolean mIsTimeOut;
		}
		final IsTimeOut isTimeOutObj = new IsTimeOut();
		isTimeOutObj.mIsTimeOut = false;
		
		if (aSocket != null && !aSocket.isClosed())
		{
			OutputStream outputStream = aSocket.getOutputStream();

			// The last argument 1 goes into the file-info packet's type byte; the segmented
			// variant passes its segment count in the same position.
			sendFileInfo(aSocket, aGuid, aFile, aFileName, 1);
			ProtocolHeader protocolHeader = readNextHeader(aSocket);
			// The reply to the file-info packet must be a status notification; any other category
			// closes the socket and returns false.
			if (protocolHeader.mCategory == Define.Protocol.Category.StatusNotification)
			{
				byte[] data = readData(aSocket, protocolHeader.mDataSize);
				if (data == null)
				{
					Log.d(TAG, "No data");
					aSocket.close();
				}
				else 
				{
					// ReceiveInfoSuccess means the peer accepted the file info and now expects the
					// body.
					if (data[0] == Define.StatusNotification.Subject.ReceiveInfoSuccess)
					{
						FileInputStream fileInputStream = new FileInputStream(aFile);
						
						byte[] packetData = {};
						byte[] fileType = {(byte)aFileType};
						byte[] guid = aGuid;
						// The declared payload length is the empty packetData plus the one
						// file-type byte plus the whole file, cast to int, so a 5000-byte file
						// declares 5001. The file bytes follow this head in later writes, not in
						// the same buffer.
						byte[] head = PacketManager.getSocketHeader(Define.Protocol.Category.FileTransfer, (byte)0x00, guid, packetData.length + fileType.length + (int)aFile.length());
						head = CommonUtility.concatByteArray(head, packetData);
						head = CommonUtility.concatByteArray(head, fileType);
						
						try
						{
							// Watchdog: if the write has not returned after
							// SOCKET_TIME_OUT_SECONDS, the task marks the timeout and closes the
							// socket, which makes the blocked write throw into the catch below.
							// The flag is set before closing, so the catch can tell a timeout from
							// other failures.
							Timer timerImageTransfer = new Timer();
							timerImageTransfer.schedule(new TimerTask() {
								public void run() {
									isTimeOutObj.mIsTimeOut = true;
									try {
										aSocket.close();
									} catch (Exception e1) {
										Log.d(TAG, "Sam20170517 transfer file time out");
										e1.printStackTrace();
									}
								}
							}, Define.SOCKET_TIME_OUT_SECONDS * 1000);
							
							
							outputStream.write(head);
							outputStream.flush();
							
							// Cancelled once the write returns, so each later write gets its own
							// full timeout window rather than one window for the whole file.
							timerImageTransfer.cancel();
							
							byte[] transferBytes = new byte[1024];
							int fileReadBytes = fileInputStream.read(transferBytes);
							long transferedBytes = 0;
							
							while (fileReadBytes != -1)
							{
								// A new timer for each chunk, so the timeout bounds a single write
								// of up to 1024 bytes, not the total transfer time.
								Timer timer = new Timer();
								timer.schedule(new TimerTask() {
									public void run() {
										isTimeOutObj.mIsTimeOut = true;
										try {
											aSocket.close();
										} catch (Exception e1) {
											Log.d(TAG, "Sam20170517 transfer file time out");
											e1.printStackTrace();
										}
									}
								}, Define.SOCKET_TIME_OUT_SECONDS * 1000);
								
								outputStream.write(transferBytes, 0, fileReadBytes);
								outputStream.flush();
								transferedBytes += fileReadBytes;	
								
								timer.cancel();
								
								// transferedBytes is cumulative, so for a 3000-byte file the
								// handler receives the running totals 1024, 2048 and 3000.
								if (mFileTransferDlg != null && mFileTransferDlg.getDialog().isShowing())
								{
									Message msg = new Message();
									Bundle bundle = new Bundle();
									bundle.putLong(KEY_TRANSFERED_SIZE, transferedBytes);
									msg.what = UPDATE_DLG_PROGRESSBAR;
									msg.setData(bundle);
									aHandler.sendMessage(msg);
								}
								
								fileReadBytes = fileInputStream.read(transferBytes);
							}
						}
						catch (Exception e)
						{
							// Not a timeout: the message is written to a fixed file on external
							// storage, replacing its contents, and the exception is rethrown.
							if (!isTimeOutObj.mIsTimeOut)
							{
								FileWriter aFileWriter = new FileWriter("/sdcard/Phone2PC/exception.txt", false);
								BufferedWriter aBufferedWriter = new BufferedWriter(aFileWriter);
								aBufferedWriter.write(e.getMessage());
								aBufferedWriter.close();
								throw e;
							}
							else 
							{
								// Timeout: the timer has already closed the socket, so the method
								// reports on the UI thread and returns false without rethrowing.
								aMainActivity.runOnUiThread(new Runnable() {								
									@Override
									public void run() {
										toast(aMainActivity, aMainActivity.getString(R.string.str_transfer_timeout));
									}
								});
								return false;
							}
						}
						
						// After the body, the peer must answer with a status notification whose
						// subject is ReceiveFileSuccess; any other subject closes the socket.
						protocolHeader = readNextHeader(aSocket);
						if (protocolHeader.mCategory == Define.Protocol.Category.StatusNotification)
						{
							data = readData(aSocket, protocolHeader.mDataSize);
							if (data == null)
							{
								Log.d(TAG, "No data");
								aSocket.close();
							}
							else 
							{
								if (data[0] == Define.StatusNotification.Subject.ReceiveFileSuccess)
								{
									//Success
									return true;
								}
								else
								{
									aSocket.close();
								}
							}
						}
					}
					else if (data[0] == Define.StatusNotification.Subject.Error)
					{
						// Error reply to the file info: the code is shown as a toast and the
						// socket stays open. Any other subject also leaves the socket open and
						// falls through to false.
						int errorCode = readErrorCode(data);
						toastTransferError(aMainActivity, errorCode);
						return false;
					}
				}
			}
			else
			{
				Log.d(TAG, "Unexpected packet protocolHeader.mCategory:" + protocolHeader.mCategory);
				aSocket.close();
			}
			// Reached by every path above that did not return, whether or not it closed the
			// socket.
			return false;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * Same exchange as transferOneFile, but every outcome maps to a FileTransferResult and no
	 * exception escapes.
	 */
	public static Define.FileTransferResult transferOneFile2(final MainActivity aMainActivity, final Socket aSocket, byte[] aGuid, File aFile, String aFileName, final int aFileType, Handler aHandler)
	{
		class IsTimeOut {
			boolean mIsTimeOut;
		}
		final IsTimeOut isTimeOutObj = new IsTimeOut();
		isTimeOutObj.mIsTimeOut = false;
		
		if (aSocket != null && !aSocket.isClosed())
		{
			// A null header or any other failure inside this try is caught below and returned as
			// TIME_OUT if a timer closed the socket, otherwise as ERROR.
			try
			{
				OutputStream outputStream = aSocket.getOutputStream();

				sendFileInfo(aSocket, aGuid, aFile, aFileName, 1);
				ProtocolHeader protocolHeader = readNextHeader(aSocket);
				if (protocolHeader.mCategory == Define.Protocol.Category.StatusNotification)
				{
					byte[] data = readData(aSocket, protocolHeader.mDataSize);
					if (data == null && protocolHeader.mDataSize != 0)
					{
						Log.d(TAG, "No data");
						aSocket.close();
					}
					else 
					{
						if (data[0] == Define.StatusNotification.Subject.ReceiveInfoSuccess)
						{
							FileInputStream fileInputStream = new FileInputStream(aFile);
							
							byte[] packetData = {};
							byte[] fileType = {(byte)aFileType};
							byte[] guid = aGuid;
							byte[] head = PacketManager.getSocketHeader(Define.Protocol.Category.FileTransfer, (byte)0x00, guid, packetData.length + fileType.length + (int)aFile.length());
							head = CommonUtility.concatByteArray(head, packetData);
							head = CommonUtility.concatByteArray(head, fileType);
		
							Timer timerImageTransfer = new Timer();
							timerImageTransfer.schedule(new TimerTask() {
								public void run() {
									isTimeOutObj.mIsTimeOut = true;
									try {
										aSocket.close();
									} catch (Exception e1) {
										Log.d(TAG, "Sam20170517 transfer file time out");
										e1.printStackTrace();
									}
								}
							}, Define.SOCKET_TIME_OUT_SECONDS * 1000);
							
							
							outputStream.write(head);
							outputStream.flush();
							
							timerImageTransfer.cancel();
							
							byte[] transferBytes = new byte[1024];
							int fileReadBytes = fileInputStream.read(transferBytes);
							long transferedBytes = 0;
							
							while (fileReadBytes != -1)
							{
								Timer timer = new Timer();
								timer.schedule(new TimerTask() {
									public void run() {
										isTimeOutObj.mIsTimeOut = true;
										try {
											aSocket.close();
										} catch (Exception e1) {
											Log.d(TAG, "Sam20170517 transfer file time out");
											e1.printStackTrace();
										}
									}
								}, Define.SOCKET_TIME_OUT_SECONDS * 1000);
								
								outputStream.write(transferBytes, 0, fileReadBytes);
								outputStream.flush();
								transferedBytes += fileReadBytes;	
								
								timer.cancel();
								
								if (mFileTransferDlg != null && mFileTransferDlg.getDialog().isShowing())
								{
									Message msg = new Message();
									Bundle bundle = new Bundle();
									bundle.putLong(KEY_TRANSFERED_SIZE, transferedBytes);
									msg.what = UPDATE_DLG_PROGRESSBAR;
									msg.setData(bundle);
									aHandler.sendMessage(msg);
								}
								
								fileReadBytes = fileInputStream.read(transferBytes);
							}				
							// Unlike transferOneFile, a non-success final reply is read as an
							// error code and shown to the user before ERROR is returned.
							protocolHeader = readNextHeader(aSocket);
							if (protocolHeader.mCategory == Define.Protocol.Category.StatusNotification)
							{
								data = readData(aSocket, protocolHeader.mDataSize);
								if (data == null && protocolHeader.mDataSize != 0)
								{
									Log.d(TAG, "No data");
									aSocket.close();
								}
								else 
								{
									if (data[0] == Define.StatusNotification.Subject.ReceiveFileSuccess)
									{
										//Success
										return Define.FileTransferResult.SUCCESS;
									}
									else
									{
										int errorCode = readErrorCode(data);
										toastTransferError(aMainActivity, errorCode);
										return Define.FileTransferResult.ERROR;
									}
								}
							}
						}
						else if (data[0] == Define.StatusNotification.Subject.Error)
						{
							int errorCode = readErrorCode(data);
							toastTransferError(aMainActivity, errorCode);
							return Define.FileTransferResult.ERROR;
						}
						else
						{
							// A status subject that is neither acceptance nor error is reported as
							// ILLEGAL_RESPONSE without closing the socket.
							return Define.FileTransferResult.ILLEGAL_RESPONSE;
						}
					}
				}
				else
				{
					// Unexpected category: the socket is closed and control reaches the final
					// ERROR return.
					Log.d(TAG, "Unexpected packet protocolHeader.mCategory:" + protocolHeader.mCategory);
					aSocket.close();
				}
			}
			catch (Exception e)
			{
				if (isTimeOutObj.mIsTimeOut)
				{
					aMainActivity.runOnUiThread(new Runnable() {								
						@Override
						public void run() {
							toast(aMainActivity, aMainActivity.getString(R.string.str_transfer_timeout));
						}
					});
					return Define.FileTransferResult.TIME_OUT;
				}
				else 
				{
					return Define.FileTransferResult.ERROR;
				}
			}
		}
		else
		{
			return Define.FileTransferResult.ERROR;
		}
		
		// Reached by every path in the try that does not return, including a final reply of the
		// wrong category.
		return Define.FileTransferResult.ERROR; 
	}
	
	/**
	 * Transfers a file segment by segment, starting at the given segment.
	 * 
     * @param 		aMainActivity
     * 				aSocket
     * 				aGuid
     * 				aFile
     * 				aFileName
     * 				aSegmentSize
     * 				aStartSegment  0 based
     * 				aPerSegment
     * 				aLastSegment
     * 				aFileType
     * 				aHandler
	 */
	public static FileTransferSegmentResult transferOneFileWithSegment(final MainActivity aMainActivity, final Socket aSocket, byte[] aGuid, File aFile, String aFileName, final int aSegmentSize, final int aStartSegment, final int aPerSegment, final int aLastSegment, final int aFileType, Handler aHandler)
	{
		// Segmented variant: aSegmentSize is used as the number of segments, aPerSegment as bytes
		// per segment, and aLastSegment, when non-zero, as the byte length of the final segment.
		// Each segment is sent as its own FileTransfer packet and must be acknowledged before the
		// next is sent. The result records the segment to retry from, so a caller can resume by
		// passing it back as aStartSegment.
		class IsTimeOut {
			boolean mIsTimeOut;
		}
		final IsTimeOut isTimeOutObj = new IsTimeOut();
		isTimeOutObj.mIsTimeOut = false;
		
		if (aSocket != null && !aSocket.isClosed())
		{
			int currentSegment = aStartSegment; // segment reported in the result
			// currentSegment is declared outside the try and reused as the loop variable, so the
			// catch reports the segment that was in flight when the failure happened.
			try
			{
				OutputStream outputStream = aSocket.getOutputStream();
				
				int startSegment;
				log("SocketUtility transferOneFileWithSegment() aStartSegment: " + aStartSegment);
				// A negative start is clamped to 0; a start past the last index, such as 5 with 5
				// segments, is rejected before anything is sent.
				if (aStartSegment < 0)
				{
					startSegment = 0;
				}
				else if (aStartSegment > aSegmentSize - 1)
				{
					return new FileTransferSegmentResult(Define.FileTransferResult.PC_DATASIZE_ERROR, aSegmentSize, aStartSegment, aPerSegment, aGuid);
				}
				else
				{
					startSegment = aStartSegment;
				}

				// The segment count is passed where the whole-file variants pass 1, and
				// sendFileInfo casts it to a byte.
				sendFileInfo(aSocket, aGuid, aFile, aFileName, aSegmentSize);
				ProtocolHeader protocolHeader = readNextHeader(aSocket);
				
				// Scheduled after readNextHeader has returned, so it does not bound that read; it
				// is cancelled only when the reply is a status notification.
				Timer timerProtocolHeader = new Timer();
				timerProtocolHeader.schedule(new TimerTask() {
					public void run() {
						log("SocketUtility transferOneFileWithSegment() timerProtocolHeader time out");
						isTimeOutObj.mIsTimeOut = true;
						try {
							aSocket.close();
						} catch (Exception e1) {
							log("SocketUtility transferOneFileWithSegment() timerProtocolHeader time out Exception: " + e1);
							e1.printStackTrace();
						}
					}
				}, Define.SOCKET_TIME_OUT_SECONDS * 1000);
				
				log("SocketUtility transferOneFileWithSegment() protocolHeader.mCategory: " + protocolHeader.mCategory);
				if (protocolHeader.mCategory == Define.Protocol.Category.StatusNotification)
				{
					timerProtocolHeader.cancel();
						
					log("SocketUtility transferOneFileWithSegment() protocolHeader.mDataSize: " + protocolHeader.mDataSize);
					byte[] data = readData(aSocket, protocolHeader.mDataSize);
					// A payload cut short by end of stream closes the socket and reports
					// PC_DATASIZE_ERROR at the requested start segment.
					if (data == null)
					{
						log("SocketUtility transferOneFileWithSegment() No data");
						aSocket.close();
						
						return new FileTransferSegmentResult(Define.FileTransferResult.PC_DATASIZE_ERROR, aSegmentSize, aStartSegment, aPerSegment, aGuid);
					}
					else 
					{
						if (data[0] == Define.StatusNotification.Subject.ReceiveInfoSuccess)
						{
							FileInputStream fileInputStream = new FileInputStream(aFile);
							// Resuming skips the segments already delivered; start 3 with
							// 1,048,576 bytes per segment skips 3,145,728 bytes. The product is
							// computed in int.
							if (startSegment > 0)
							{
								fileInputStream.skip(aPerSegment * startSegment);
							}
							
							// Counts only bytes sent in this call, so progress after a resume
							// starts at 0 rather than at the skipped offset.
							long transferedBytes = 0;
								
							for (currentSegment = startSegment; currentSegment < aSegmentSize; currentSegment++)
							{
								byte[] head;
								int segmentSize;
								// Only the final index uses aLastSegment, and only when it is
								// non-zero; 2,500,000 bytes at 1,000,000 per segment gives 3
								// segments of 1,000,000, 1,000,000 and 500,000.
								if (currentSegment == (aSegmentSize -1) && aLastSegment != 0)
								{
									segmentSize = aLastSegment;
								}
								else
								{
									segmentSize = aPerSegment;
								}
								Log.d("20170912kaiLiogaa", "currentSegment: " + currentSegment);
								byte[] packetType;
								// The first payload byte depends on the shared static
								// VoiceFileFragment.mIsVoice at the moment each segment is built:
								// 0x02 when set, 0x01 otherwise.
								if(VoiceFileFragment.mIsVoice)
									packetType = new byte[] {(byte) 0x02};
								else
									packetType = new byte[] {(byte) 0x01};
								byte[] fileType = {(byte)aFileType};
								// The segment index travels as a single byte cast from the int
								// index.
								byte[] segment = {(byte)currentSegment};
								byte[] guid = aGuid;
								// The declared length covers the three prefix bytes plus this
								// segment's body, so a 500,000-byte last segment declares 500,003.
								head = PacketManager.getSocketHeader(Define.Protocol.Category.FileTransfer, (byte)0x00, guid, packetType.length + fileType.length + segment.length + segmentSize);
								head = CommonUtility.concatByteArray(head, packetType);
								head = CommonUtility.concatByteArray(head, fileType);
								head = CommonUtility.concatByteArray(head, segment);

								// Same per-write watchdog as in transferOneFile: firing sets the
								// flag and closes the socket, so the blocked write throws into the
								// catch.
								Timer timerImageTransfer = new Timer();
								timerImageTransfer.schedule(new TimerTask() {
									public void run() {
										isTimeOutObj.mIsTimeOut = true;
										try {
											aSocket.close();
										} catch (Exception e1) {
											Log.d(TAG, "Sam20170517 transfer file time out");
											e1.printStackTrace();
										}
									}
								}, Define.SOCKET_TIME_OUT_SECONDS * 1000);
								
								
								outputStream.write(head);
								outputStream.flush();
								
								timerImageTransfer.cancel();
								
								int bufferSize = 1024;
								byte[] transferBytes = new byte[bufferSize];
								int currentSegmentSize = 0;
								
								// A labeled block, so the exact-length check inside the loop can
								// leave it in one step once the segment's byte count is reached.
								fileReadBytes: {
									// The first read is capped to the segment length, so a segment
									// shorter than 1024 bytes reads only its own bytes and never
									// the start of the next segment.
									int fileReadBytes = fileInputStream.read(transferBytes, 0, bufferSize > (segmentSize - currentSegmentSize) ? segmentSize - currentSegmentSize : bufferSize);
									currentSegmentSize += fileReadBytes;
									Log.d("", "");
									// Stops at end of file or once the segment is complete; a read
									// of -1 is added to the count, but the loop exits before that
									// count is used.
									while (fileReadBytes != -1 && currentSegmentSize <= segmentSize)
									{
										Timer timer = new Timer();
										timer.schedule(new TimerTask() {
											public void run() {
												isTimeOutObj.mIsTimeOut = true;
												try {
													aSocket.close();
												} catch (Exception e1) {
													Log.d(TAG, "Sam20170517 transfer file time out");
													e1.printStackTrace();
												}
											}
										}, Define.SOCKET_TIME_OUT_SECONDS * 1000);
										
										outputStream.write(transferBytes, 0, fileReadBytes);
										outputStream.flush();
										transferedBytes += fileReadBytes;	
										
										timer.cancel();
										if (mFileTransferDlg != null && mFileTransferDlg.getDialog() != null && mFileTransferDlg.getDialog().isShowing())
										{
											Message msg = new Message();
											Bundle bundle = new Bundle();
											bundle.putLong(KEY_TRANSFERED_SIZE, transferedBytes);
											msg.what = UPDATE_DLG_PROGRESSBAR;
											msg.setData(bundle);
											aHandler.sendMessage(msg);
										}
										
										if (currentSegmentSize == segmentSize)
										{
											break fileReadBytes;
										}
										// Caps the next read to what remains of the segment, so
										// 3000 bytes are read as 1024, 1024, then 952 before the
										// check above breaks out.
										fileReadBytes = fileInputStream.read(transferBytes, 0, bufferSize + currentSegmentSize > segmentSize ? segmentSize - currentSegmentSize : bufferSize);
										currentSegmentSize += fileReadBytes;
									}										
								}
								
								// Each segment must be acknowledged before the next is sent; the
								// timer below is scheduled only after this read returns.
								protocolHeader = readNextHeader(aSocket);
								
								Timer timerSegment = new Timer();
								timerSegment.schedule(new TimerTask() {
									public void run() {
										isTimeOutObj.mIsTimeOut = true;
										try {
											aSocket.close();
										} catch (Exception e1) {
											Log.d(TAG, "Sam20170517 transfer file time out");
											e1.printStackTrace();
										}
									}
								}, Define.SOCKET_TIME_OUT_SECONDS * 1000);
								
								if (protocolHeader.mCategory == Define.Protocol.Category.StatusNotification)
								{
									timerSegment.cancel();
									
									data = readData(aSocket, protocolHeader.mDataSize);
									if (data == null)
									{
										Log.d(TAG, "No data");
										aSocket.close();
										return new FileTransferSegmentResult(Define.FileTransferResult.ERROR, aSegmentSize, currentSegment, aPerSegment, aGuid);
									}
									else 
									{
										// An acknowledged middle segment continues the loop; only
										// the acknowledgement of the final index ends the
										// transfer, with -1 as the failed segment.
										if (data[0] == Define.StatusNotification.Subject.ReceiveFileSuccess)
										{
											//Success
											if (currentSegment == (aSegmentSize -1))
											{
												return new FileTransferSegmentResult(Define.FileTransferResult.SUCCESS, aSegmentSize, -1, aPerSegment, aGuid);
											}
										}
										else
										{
											aSocket.close();
											return new FileTransferSegmentResult(Define.FileTransferResult.ERROR, aSegmentSize, currentSegment, aPerSegment, aGuid);
										}
									}
								}
								else
								{
									Log.d(TAG, "Unexpected packet protocolHeader.mCategory:" + protocolHeader.mCategory);
									aSocket.close();
									return new FileTransferSegmentResult(Define.FileTransferResult.ERROR, aSegmentSize, currentSegment, aPerSegment, aGuid);
								}
							}
						}
						else if (data[0] == Define.StatusNotification.Subject.Error)
						{
							int errorCode = readErrorCode(data);
							toastTransferError(aMainActivity, errorCode);
							// FileTypeError maps to its own result and every other code to ERROR;
							// both report startSegment, since no body bytes were sent yet.
							if (errorCode == Define.StatusNotification.Error.FileTypeError)
							{
								return new FileTransferSegmentResult(Define.FileTransferResult.FILE_TYPE_ERROR, aSegmentSize, startSegment, aPerSegment, aGuid);
							}
							return new FileTransferSegmentResult(Define.FileTransferResult.ERROR, aSegmentSize, startSegment, aPerSegment, aGuid);
						}
					}
				}
				else
				{
					Log.d(TAG, "Unexpected packet protocolHeader.mCategory:" + protocolHeader.mCategory);
					aSocket.close();
				}
			}
			catch (Exception e)
			{
				// Timeout: currentSegment is the segment whose write or acknowledgement was in
				// progress, so resuming with it resends that segment from its start.
				if (isTimeOutObj.mIsTimeOut)
				{
					aMainActivity.runOnUiThread(new Runnable() {								
						@Override
						public void run() {
							toast(aMainActivity, aMainActivity.getString(R.string.str_transfer_timeout));
						}
					});
					return new FileTransferSegmentResult(Define.FileTransferResult.TIME_OUT, aSegmentSize, currentSegment, aPerSegment, aGuid);
				}
				else 
				{
					// Failures other than a timeout pause the calling thread for one second before
					// ERROR is returned.
					try {
						Thread.sleep(1 * 1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					return new FileTransferSegmentResult(Define.FileTransferResult.ERROR, aSegmentSize, currentSegment, aPerSegment, aGuid);
				}
			}
			
			// Reached by paths that close the socket or meet an unknown subject without returning,
			// and when the loop runs no iterations, such as zero segments with a negative start.
			return new FileTransferSegmentResult(Define.FileTransferResult.ERROR, aSegmentSize, currentSegment, aPerSegment, aGuid); 
		}
		else
		{
			// Logs which of the two precondition checks failed, then reports ERROR at the
			// requested start segment.
			if (aSocket == null)
			{
				log("SocketUtility transferOneFileWithSegment() aSocket==null");
			}
			else
			{
				log("SocketUtility transferOneFileWithSegment() aSocket!=null aSocket.isClosed(): " + aSocket.isClosed());
			}
			
			return new FileTransferSegmentResult(Define.FileTransferResult.ERROR, aSegmentSize, aStartSegment, aPerSegment, aGuid);
		}
	}
	
	private static void log(String aMessage) {
		Log.d(TAG, aMessage);
	}
	
	/**
	 * Result of transferOneFileWithSegment: mSegmentSize and mPerSegment echo the inputs, and
	 * mFailedSegment is the index to resume from, or -1 on success.
	 */
	public static class FileTransferSegmentResult
	{
		public Define.FileTransferResult mFileTransferResult;
		public int mSegmentSize;
		public int mFailedSegment;
		public int mPerSegment;
		public byte[] mGUID;
		
		FileTransferSegmentResult(Define.FileTransferResult aFileTransferResult, int aSegmentSize, int aFailedSegment, int aPerSegment, byte[] aGUID)
		{
			mFileTransferResult = aFileTransferResult;
			mSegmentSize = aSegmentSize;
			mFailedSegment = aFailedSegment;
			mPerSegment = aPerSegment;
			// The GUID array is cloned, so later changes to the caller's array do not alter the
			// stored result; a null GUID throws here.
			mGUID = aGUID.clone();
		}
	}
	
	/**
	 * Writes the file-info packet that PacketManager builds from the GUID, name and file length;
	 * the last argument is cast to a byte, carrying 1 from the whole-file variants and the segment
	 * count from the segmented one.
	 */
	private static void sendFileInfo(Socket aSocket, byte[] guid, File imageFile, String aFileName, int aFileType) throws Exception
	{
		OutputStream outputStream = aSocket.getOutputStream();
		byte[] sendData = PacketManager.createFileInfoPacket(guid, aFileName, imageFile.length(), (byte)aFileType);
		outputStream.write(sendData);
	}
	
	/**
	 * Posts to the UI thread, so it can be called from the transfer thread. A null activity shows
	 * nothing, and so does a code that matches none of the listed errors.
	 */
	public static void toastTransferError(final MainActivity aMainActivity, final int aContent)
	{
		if (aMainActivity != null)
		{
			aMainActivity.runOnUiThread(new Runnable() {								
				@Override
				public void run() {
					if (aContent == Define.StatusNotification.Error.TransferError)
					{
						toast(aMainActivity, aMainActivity.getString(R.string.str_error_transfer_error));
					}
					else if (aContent == Define.StatusNotification.Error.UnEnoughStorage)
					{
						toast(aMainActivity, aMainActivity.getString(R.string.str_error_not_enough_storage));
					}
					else if (aContent == Define.StatusNotification.Error.FileTooLarge)
					{
						toast(aMainActivity, aMainActivity.getString(R.string.str_error_file_too_large));
					}
					else if (aContent == Define.StatusNotification.Error.PathTooLong)
					{
						toast(aMainActivity, aMainActivity.getString(R.string.str_error_path_too_long));
					}
					else if (aContent == Define.StatusNotification.Error.IllegalFileName)
					{
						toast(aMainActivity, aMainActivity.getString(R.string.str_error_illegal_file_name));
					}
					else if (aContent == Define.StatusNotification.Error.FileTypeError)
					{
						toast(aMainActivity, aMainActivity.getString(R.string.str_error_file_type_error));
					}
					else if (aContent == Define.StatusNotification.Error.PermissionError)
					{
						toast(aMainActivity, aMainActivity.getString(R.string.str_error_permission_error));
					}
					else if (aContent == Define.StatusNotification.Error.UnknowError)
					{
						toast(aMainActivity, aMainActivity.getString(R.string.str_error_unknown_error));
					}
					else if (aContent == Define.StatusNotification.Error.Busy)
					{
						toast(aMainActivity, aMainActivity.getString(R.string.str_error_busy));
					}
				}
			});
		}

	}
	
	/**
	 * Builds a toast with a custom TextView as its view so that text color and background drawable
	 * can be set. It must run on the UI thread, and every caller here reaches it through
	 * runOnUiThread.
	 */
	private static void toast(Activity aMainActivity, String aContent)
	{
		Toast toast = new Toast(aMainActivity);
		toast.setDuration(Toast.LENGTH_SHORT);
		
		TextView textView = new TextView(aMainActivity);
		textView.setText(aContent);
		textView.setTextColor(0xFF228B22);
		textView.setBackgroundResource(R.drawable.toast_bg);
		toast.setView(textView);
		
		toast.show();
	}
}
