/*
 * Runs the app's main menu screen: it binds six entry rows, shows or hides them by package id, and
 * greys or enables them by BLE connection state. Tapping a row adds the matching child fragment
 * over R.id.layout_main with a back-stack entry. For some rows it first queues an app-mode packet
 * into Global.mCCList, split into BLE_BUFFER_SIZE chunks. The lifecycle order matters: onAttach
 * stores mActivity, onCreate builds mHandler, and onCreateView binds views and builds
 * mSocketServerListener. onResume then registers that listener with SocketServerService, whose
 * callbacks post to mHandler. References to created child fragments are kept so connection changes
 * and activity results can be forwarded to them.
 */
package com.zenvetia.viatalkbt.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenvetia.baiduspeechaar.VoiceRecognizeManager;
import com.zenvetia.tipsmanager.TipsManager;
import com.zenvetia.tipsmanager.TipsWindow;
import com.zenvetia.tipsmanager.targets.ViewTarget;
import com.zenvetia.viatalkbt.R;
import com.zenvetia.viatalkbt.listener.SocketServerListener;
import com.zenvetia.viatalkbt.main.Define;
import com.zenvetia.viatalkbt.main.Global;
import com.zenvetia.viatalkbt.main.MainActivity;
import com.zenvetia.viatalkbt.manager.PacketManager;
import com.zenvetia.viatalkbt.manager.PreferenceInfoManager;
import com.zenvetia.viatalkbt.service.SocketServerService;
import com.zenvetia.viatalkbt.utility.CommonUtility;
import com.zenvetia.viatalkbt.view.MarqueeTextView;

import java.io.File;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Timer;

public class MainMenuFragment extends Fragment {
    public static final String TAG = "MainMenuFragment_dev";
    /**
     * Message codes for mHandler. They are only compared in handleMessage, so they must stay
     * distinct from each other and from R.id.click_tips, which is handled in the default branch.
     */
    private static final int INIT_WITH_PC_DONE = 103;
    private static final int CONNECT_CHECK_FAILED = 186;
    private LinearLayout mViaTalkLL;
    private LinearLayout mMouseLL;
    private LinearLayout mFonesignLL;
    private LinearLayout mBriefLL;
    private LinearLayout mVoiceFileToTextLL;
    private LinearLayout mFileTransferLL;
    private ImageView mViaTalkIV;
    private ImageView mMouseIV;
    private ImageView mBriefIV;
    private ImageView mFonesignIV;
    private ImageView mVoiceFileToTextIV;
    private MarqueeTextView mViaTalkTV;
    private MarqueeTextView mMouseTV;
    private MarqueeTextView mBriefTV;
    private MarqueeTextView mFonesignTV;
    private MarqueeTextView mVoiceFileToTextTV;
    private View mRootView;
    private TextInputFragment mTextInputFragment;
    private MouseFragment mMouseFragment;
    private FoneSignFragment mFoneSignFragment;
    private BriefFragment mBriefFragment;
    private VoiceFileFragment mVoiceFileFragment;
    private FileFragment mFileFragment;
    private MainActivity mActivity;
    private ProgressDialog mProgressdialog = null;
    private Handler mHandler;
    private TipsManager mTipsManager;
    private TipsWindow mTipsWindow;
    /**
     * One-shot request set by GotoFoneSignSetting. attachFoneSignFragment and
     * retachFoneSignFragment hand it to the sign fragment and then reset it to false.
     */
    private boolean mGotoFoneSignSetting = false;

    // File about
    private SocketServerListener mSocketServerListener;
    private int mTransFileUse;
    private int mCurrFileCount;
    /**
     * Absolute path of the parent of the path last given to parsePathToPrepareTransfer, or an
     * empty string when that path has no parent.
     */
    private String mFileHomePath;
    /**
     * Flat list of regular files gathered by parsePathToPrepareTransfer and
     * traceDirToPrepareTransfer; subdirectories themselves are never added.
     */
    private ArrayList<File> mListFilesToBeSend;
    private Timer mInitResponseTimer;

    public MainMenuFragment() {
        // Required empty public constructor
    }

    public static MainMenuFragment newInstance() {
        return new MainMenuFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        log("MainMenuFragment onAttach()");

        // The cast means this fragment can only be attached to a MainActivity; any other host
        // throws ClassCastException here. All later dialogs, toasts and preference lookups go
        // through mActivity.
        mActivity = (MainActivity) activity;
    }

    @SuppressLint("HandlerLeak")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log("MainMenuFragment onCreate()");

        // The no-argument Handler binds to the looper of the thread running onCreate. Listener
        // callbacks post message codes here instead of touching views directly.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case INIT_WITH_PC_DONE:
                        updateAllWifiFileTransferIcon();
                        break;
                    case CONNECT_CHECK_FAILED:
                        Toast.makeText(mActivity, R.string.str_lost_connection_with_pc, Toast.LENGTH_SHORT).show();
                        updateAllWifiFileTransferIcon();
                        break;
                    default:
                        // showTips gives this handler to its TipsManager. A message with this id
                        // marks the speech-engine tip as shown, so later showTips calls skip it,
                        // and clears the first-talk flag.
                        if (msg.what == R.id.click_tips) {
                            PreferenceInfoManager sp = PreferenceInfoManager.getInstance(mActivity);
                            sp.setHasShowSpeechEngineTips(true);
                            sp.setIsFirstTimeTalk(false);
                        }
                        break;
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mRootView = inflater.inflate(R.layout.fragment_main_menu, container, false);

        // init must run first: bluetoothStatusToIcon and initClick both dereference the views it
        // looks up, and initClick also builds the listener that onResume registers.
        init();
        bluetoothStatusToIcon();
        initClick();

        return mRootView;
    }

    private void init() {
        mViaTalkLL = (LinearLayout) mRootView.findViewById(R.id.linearLayout_viaTalk);
        mMouseLL = (LinearLayout) mRootView.findViewById(R.id.linearLayout_mouse);
        mFonesignLL = (LinearLayout) mRootView.findViewById(R.id.linearLayout_fonesign);
        mBriefLL = (LinearLayout) mRootView.findViewById(R.id.linearLayout_brief);
        mVoiceFileToTextLL = (LinearLayout) mRootView.findViewById(R.id.linearLayout_voice_to_text);
        mFileTransferLL = (LinearLayout) mRootView.findViewById(R.id.linearLayout_file_transfer);
        mViaTalkIV = (ImageView) mRootView.findViewById(R.id.imageview_viatalk);
        mMouseIV = (ImageView) mRootView.findViewById(R.id.imageview_mouse);
        mBriefIV = (ImageView) mRootView.findViewById(R.id.imageview_brief);
        mFonesignIV = (ImageView) mRootView.findViewById(R.id.imageView_fonesign);
        mVoiceFileToTextIV = (ImageView) mRootView.findViewById(R.id.imageView_voice2text);
        mViaTalkTV = (MarqueeTextView) mRootView.findViewById(R.id.textview_viatalk);
        mMouseTV = (MarqueeTextView) mRootView.findViewById(R.id.textview_mouse);
        mBriefTV = (MarqueeTextView) mRootView.findViewById(R.id.textview_brief);
        mFonesignTV = (MarqueeTextView) mRootView.findViewById(R.id.textview_fonesign);
        mVoiceFileToTextTV = (MarqueeTextView) mRootView.findViewById(R.id.textView_voice_file_to_text);
        mViaTalkTV.setMarqueeEnable(true);
        mMouseTV.setMarqueeEnable(true);
        mBriefTV.setMarqueeEnable(true);
        mFonesignTV.setMarqueeEnable(true);
        mVoiceFileToTextTV.setMarqueeEnable(true);
    }

    private void initClick() {
        mViaTalkLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null language list stops the flow before any packet is queued. The activity is
                // asked to prompt for speech setup, and the text input screen is not opened.
                if (VoiceRecognizeManager.getPhoneSupportLanguageArrayList() == null) {
                    mActivity.needSetGoogleSpeechDialog();
                } else {
                    byte[] packet = PacketManager.createAppModePacket(Define.AppMode.VoiceInput);
                    // Locking on the list itself keeps this packet's chunks contiguous with
                    // respect to other code that also synchronizes on Global.mCCList.
                    synchronized (Global.mCCList) {
                        Global.mCCList.addAll(CommonUtility.splitData(packet, Define.BLE.BLE_BUFFER_SIZE));
                    }

                    mTextInputFragment = new TextInputFragment();
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    // add rather than replace leaves the menu fragment in the container
                    // underneath, and the back-stack entry lets Back pop straight to it.
                    transaction.add(R.id.layout_main, mTextInputFragment).addToBackStack(null).commit();
                }
            }
        });

        mMouseLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mMouseFragment = new MouseFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.layout_main, mMouseFragment).addToBackStack(null).commit();
            }
        });

        mFonesignLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only PHONE2PC builds tell the PC about the mode change; other builds open the
                // sign screen without sending anything.
                if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
                    byte[] packet = PacketManager.createAppModePacket(Define.AppMode.FoneSign);
                    synchronized (Global.mCCList) {
                        Global.mCCList.addAll(CommonUtility.splitData(packet, Define.BLE.BLE_BUFFER_SIZE));
                    }
                }

                mFoneSignFragment = new FoneSignFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.layout_main, mFoneSignFragment).addToBackStack(null).commit();
            }
        });

        mBriefLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                byte[] packet = PacketManager.createAppModePacket(Define.AppMode.SlidesControl);
                synchronized (Global.mCCList) {
                    Global.mCCList.addAll(CommonUtility.splitData(packet, Define.BLE.BLE_BUFFER_SIZE));
                }

                mBriefFragment = new BriefFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.layout_main, mBriefFragment).addToBackStack(null).commit();
            }
        });

        mVoiceFileToTextLL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mVoiceFileFragment = new VoiceFileFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.layout_main, mVoiceFileFragment).addToBackStack(null).commit();
            }
        });

        mFileTransferLL.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The file screen opens only when isConnectingToPc returns true; otherwise that
                // method has already shown a tips, no-Wi-Fi or connect-to-PC dialog.
                if (isConnectingToPc()) {
                    mFileFragment = new FileFragment();
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.add(R.id.layout_main, mFileFragment).addToBackStack(null).commit();
                }
            }
        });

        mSocketServerListener = new SocketServerListener() {
            @Override
            public void onRequestToSendReceive(Socket source, byte[] packet, int packetSize, long totalSize, byte typeCode) {
                // Acts only on requests whose socket peer matches the address SocketServerService
                // currently targets.
                if (SocketServerService.getDestinationAddress().getAddress().equals(source.getInetAddress())) {
                    File sdcard = Environment.getExternalStorageDirectory();
                    StatFs stat = new StatFs(sdcard.getPath());
                    stat.getAvailableBytes();
                }

            }

            @Override
            public void onErrorReceive(byte[] packet, int crc16) {
                SocketServerService.toastTransferError(mActivity, crc16);
            }

            @Override
            public void onStatusNotificationReceive(Socket source, byte[] packet, byte command, int crc16) {
            }

            @Override
            public void onInitProcessFinish() {
                // Posts to mHandler so the follow-up runs on the handler's thread instead of the
                // callback's.
                mHandler.sendEmptyMessage(INIT_WITH_PC_DONE);
            }

            public void onConnectCheckFailed() {
                mHandler.sendEmptyMessage(CONNECT_CHECK_FAILED);
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        log("onResume()");

        // Only the sign entry is shown in fonesign mode
        if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
            if (mViaTalkLL != null)
                mViaTalkLL.setVisibility(View.GONE);

            if (mMouseLL != null)
                mMouseLL.setVisibility(View.GONE);

            if (mFonesignLL != null)
                mFonesignLL.setVisibility(View.VISIBLE);

            if (mBriefLL != null)
                mBriefLL.setVisibility(View.GONE);

            if (mVoiceFileToTextLL != null)
                mVoiceFileToTextLL.setVisibility(View.GONE);

            if (mFileTransferLL != null)
                mFileTransferLL.setVisibility(View.GONE);


        }


        // Registers this fragment's listener with the service on every resume, so it is set again
        // after returning from a child screen.
        SocketServerService.setSocketServerListener(mSocketServerListener);

        setActionbar();
        updateAllWifiFileTransferIcon();

        // In FONESIGN builds the sign screen opens by itself on resume while getIsTipFirst() is
        // false and it is not added yet.
        if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
            PreferenceInfoManager sp = PreferenceInfoManager.getInstance(getActivity());
            if (sp.getIsTipFirst() == false && (mFoneSignFragment == null || !mFoneSignFragment.isAdded())) {
                attachFoneSignFragment();
            }
        }


    }

    @Override
    public void onPause() {
        super.onPause();

        log("onPause");
    }


    /**
     * Returns true only when the Wi-Fi tips were already seen, Wi-Fi is connected and a PC
     * destination address is known. In the other cases it shows, in order of checking, the
     * first-use tips, the connect-to-PC dialog or the no-Wi-Fi dialog, and returns false.
     */
    private boolean isConnectingToPc() {
        PreferenceInfoManager sp = PreferenceInfoManager.getInstance(mActivity);
        if (sp.getIsFirstWifiFunction()) {
            showWifiTips();
        } else {
            if (CommonUtility.isWifiConnected(mActivity)) {
                if (SocketServerService.getDestinationAddress() == null)
                    SocketServerService.showConnectToPcDialog(mActivity);
                else
                    return true;
            } else {
                showDialogNoWifi();
            }
        }

        return false;
    }

    private void setActionbar() {
        // onConnectionStatesChanged can call this before onCreateView has set mRootView, so it
        // returns early then.
        if (mRootView == null) return;
        final View btnSetting = mRootView.findViewById(R.id.main_menu_setting);
        ImageView btnBluetooth = (ImageView) mRootView.findViewById(R.id.img_connection);

        // FONESIGN hides both buttons, and only PHONE2PC wires click listeners; the icon below is
        // still updated for both package ids.
        if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
            if (btnSetting != null) {
                btnSetting.setVisibility(View.GONE);
            }
            if (btnBluetooth != null)
                btnBluetooth.setVisibility(View.GONE);
        } else if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
            btnBluetooth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean isConnected = false;
                    if (Global.mService != null) {
                        isConnected = Global.mService.isBLEConnected();
                    }

                    if (isConnected) {
                        // The address loses its colons and keeps its last 8 characters. A standard
                        // 17-character address becomes 12 hex digits, from which the final 8 are
                        // kept; anything of 8 or fewer is kept whole. The toast then shows the
                        // dongle name followed by those digits in parentheses.
                        String target = Global.mDevice.getAddress().replace(":", "");
                        target = target.substring((target.length() > 8) ? (target.length() - 8) : 0, target.length());
                        String customerID = Global.mDevice.getName();
                        customerID = CommonUtility.getDongleName(customerID);
                        customerID = customerID + "(" + target + ")";
                        toast(customerID);
                    } else {
                        toast(getString(R.string.str_device_not_connected));
                    }
                }
            });

            btnSetting.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CommonUtility.sendTest(mActivity);
                    CommonUtility.getUUID();
                    showPopupMenu(btnSetting);
                }
            });
        }

        if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
            boolean isConnected = false;
            if (Global.mService != null) {
                isConnected = Global.mService.isBLEConnected();
            }
            if (isConnected)
                btnBluetooth.setImageResource(R.drawable.main_menu_bluetooth_connected_selector);
            else
                btnBluetooth.setImageResource(R.drawable.main_menu_bluetooth_g);
        } else if (CommonUtility.getPackageId() == Define.PACKAGE.FONESIGN) {
            //set bluetooth icon
            boolean isConnected = false;
            if (Global.mService != null) {
                isConnected = Global.mService.isBLEConnected();
            }
            if (isConnected)
                btnBluetooth.setImageResource(R.drawable.main_menu_bluetooth_connected_selector);
            else
                btnBluetooth.setImageResource(R.drawable.main_menu_bluetooth_g);
        }
    }

    /**
     * Only logs at present, though it is called after PC init finishes, after a failed connect
     * check and on each resume.
     */
    private void updateAllWifiFileTransferIcon() {
        Log.d(TAG, "Dev 20170606 updateAllWifiFileTransferIcon");
    }

    /**
     * Switch-on opens the system Wi-Fi settings through this fragment's startActivityForResult, so
     * the return lands in this fragment's onActivityResult under KEY_INTENT_WIFI_REQUEST.
     */
    private void showDialogNoWifi() {
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_warning_nowifi, null);
        Button btnCancel = (Button) view.findViewById(R.id.btn_cancel);
        Button btnSwitchOn = (Button) view.findViewById(R.id.btn_switch_on);

        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        builder.setView(view);

        final AlertDialog dialog = builder.create();

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnSwitchOn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivityForResult(intent, MainActivity.KEY_INTENT_WIFI_REQUEST);
            }
        });

        dialog.show();
    }

    /**
     * Shown on the first file-transfer tap. The start button clears the first-use flag so
     * isConnectingToPc skips this dialog next time, then runs the same Wi-Fi and destination
     * checks. It never opens the file screen itself, so the user must tap the row again.
     */
    private void showWifiTips() {
        final WifiTipsDlg dlg = new WifiTipsDlg(mActivity);
        dlg.setOnStartButtonClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();

                PreferenceInfoManager sp = PreferenceInfoManager.getInstance(mActivity);
                sp.setFirstWifiFunction(false);

                if (CommonUtility.isWifiConnected(mActivity)) {
                    if (SocketServerService.getDestinationAddress() == null)
                        SocketServerService.showConnectToPcDialog(mActivity);
                } else
                    showDialogNoWifi();
            }
        });
        dlg.show();
    }

    private void showPopupMenu(View view) {
        PreferenceInfoManager sp = PreferenceInfoManager.getInstance(mActivity);

        PopupMenu popup = new PopupMenu(mActivity, view);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.mainfragment_mode_main, popup.getMenu());
        MenuItem menuItemInquiry = popup.getMenu().findItem(R.id.menu_forget_device);
        MenuItem menuItemConnectTest = popup.getMenu().findItem(R.id.menu_connect_test);
        String deviceAddress = sp.getLastDevice();

        // Connect test is disabled only when the service exists and reports no BLE link; with a
        // null service the item stays enabled.
        if (Global.mService != null) {
            if (Global.mService.isBLEConnected() == false) {
                menuItemConnectTest.setEnabled(false);
            }
        }

        // With no remembered device, forget-device is disabled; otherwise its title gets the last
        // 8 hex digits of that address, trimmed as in the bluetooth button toast.
        if (deviceAddress == null) {
            menuItemInquiry.setEnabled(false);
        } else {
            String str;
            deviceAddress = deviceAddress.replace(":", "");
            str = deviceAddress.substring((deviceAddress.length() > 8) ? (deviceAddress.length() - 8) : 0, deviceAddress.length());
            menuItemInquiry.setTitle(menuItemInquiry.getTitle() + " (" + str + ")");
        }

        // Menu clicks are handled by MainActivity, which must implement
        // PopupMenu.OnMenuItemClickListener.
        popup.setOnMenuItemClickListener(mActivity);
        popup.show();
    }

    /**
     * Resets the file list and returns -1 if the path does not exist, or 1 for a single file. For
     * a directory it returns the recursive file count: a folder with two files and a subfolder of
     * three gives 5, with all five in mListFilesToBeSend.
     */
    private int parsePathToPrepareTransfer(String pathToBeSend) {
        int count;

        mListFilesToBeSend = new ArrayList<>();
        mListFilesToBeSend.clear();

        File checkFile = new File(pathToBeSend);
        if (!checkFile.exists())
            return -1;

        if (checkFile.getParentFile() != null)
            mFileHomePath = checkFile.getParentFile().getAbsolutePath();
        else
            mFileHomePath = "";

        if (checkFile.isDirectory()) {
            count = traceDirToPrepareTransfer(checkFile);
        } else {
            mListFilesToBeSend.add(checkFile);
            count = 1;
        }

        return count;
    }

    /**
     * Depth-first walk that appends each regular file to mListFilesToBeSend and returns how many
     * it added. Empty directories add nothing, and a null, missing or non-directory argument
     * yields 0.
     */
    private int traceDirToPrepareTransfer(File fileDirToBeSend) {
        if (fileDirToBeSend != null && fileDirToBeSend.exists() && fileDirToBeSend.isDirectory()) {
            int countFiles = 0;
            for (File file : fileDirToBeSend.listFiles()) {
                if (file.isDirectory())
                    countFiles += traceDirToPrepareTransfer(file);
                else {
                    mListFilesToBeSend.add(file);
                    countFiles++;
                }
            }
            return countFiles;
        } else {
            return 0;
        }
    }

    public void showTips() {
        PreferenceInfoManager sp = PreferenceInfoManager.getInstance(mActivity);

        // The CN version marks the tip as shown without displaying it.
        if (Global.ismIsCNVersion) {
            sp.setHasShowSpeechEngineTips(true);
        } else {
            // The tip plays only if it was never shown and the activity's initial progress dialog
            // is not up. The mTipsManager null check limits it to one play per fragment instance.
            if (sp.getHasShowSpeechEngineTips() == false && !mActivity.mInitialProDialog.isShowing()) {
                if (mTipsManager == null) {
                    mTipsManager = new TipsManager(mHandler);
                    // title, description and mainTargetId are parallel arrays indexed by the same
                    // i, so they must keep equal lengths; there is one tip now, anchored to the
                    // settings button.
                    String[] title = {getString(R.string.Tip_switch_speech_engine_title),
                                     };
                    String[] description = {getString(R.string.Tip_switch_speech_engine_content),
                                           };
                    int[] mainTargetId = {R.id.main_menu_setting,};

                    for (int i = 0; i < title.length; i++) {
                        mTipsWindow = new TipsWindow(mActivity);
                        mTipsWindow.setTitle(title[i]);
                        mTipsWindow.setDescription(description[i]);
                        mTipsWindow.setMainTarget(new ViewTarget(mainTargetId[i], mActivity));
                        mTipsWindow.setMainTargetVisible(true);
                        mTipsWindow.setButtonDismiss(true);
                        mTipsManager.add(mTipsWindow);
                    }

                    mTipsManager.play();
                }
            }
        }
    }

    public void onConnectionStatesChanged() {
        // Returns when detached or finishing, since setActionbar and bluetoothStatusToIcon need
        // the activity's resources.
        if (getActivity() == null || getActivity().isFinishing()) return;
        setActionbar();
        bluetoothStatusToIcon();
        // Child references are never cleared once set, so a child that was created and later
        // popped is still notified.
        if (mTextInputFragment != null)
            mTextInputFragment.setActionbar();
        if (mMouseFragment != null)
            mMouseFragment.setActionbar();
        if (mBriefFragment != null)
            mBriefFragment.setActionbar();
        if (mFoneSignFragment != null) {
            Log.d("DevDebug20200113", "要求籤名畫面更新藍牙連線狀態");
            mFoneSignFragment.updateMainButtons();
        }
        if (mVoiceFileFragment != null)
            mVoiceFileFragment.setActionbar();
    }

    private void bluetoothStatusToIcon() {
        // Only PHONE2PC builds tint or disable rows by connection state.
        if (getActivity() == null || getActivity().isFinishing() || CommonUtility.getPackageId() != Define.PACKAGE.PHONE2PC)
            return;

        boolean isConnected = false;
        if (Global.mService != null) {
            isConnected = Global.mService.isBLEConnected();
        }

        // Connected enables the four feature rows and the file-transfer row with normal icons and
        // text color; disconnected disables them and switches to the disabled icons and class text
        // color. The voice-file row is left as it is in both branches.
        if (isConnected) {
            mViaTalkIV.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_main_menu_viatalk_selector));
            mMouseIV.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_main_menu_mouse_selector));
            mBriefIV.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_main_menu_slides_selector));
            mFonesignIV.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_main_menu_sign_selector));
            mViaTalkTV.setTextColor(mActivity.getResources().getColor(R.color.main_menu_text));
            mMouseTV.setTextColor(mActivity.getResources().getColor(R.color.main_menu_text));
            mBriefTV.setTextColor(mActivity.getResources().getColor(R.color.main_menu_text));
            mFonesignTV.setTextColor(mActivity.getResources().getColor(R.color.main_menu_text));
            mViaTalkLL.setEnabled(true);
            mMouseLL.setEnabled(true);
            mFonesignLL.setEnabled(true);
            mBriefLL.setEnabled(true);
            mFileTransferLL.setEnabled(true);
        } else {
            mViaTalkIV.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_main_menu_viatalk_disable_selector));
            mMouseIV.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_main_menu_mouse_disable_selector));
            mBriefIV.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_main_menu_slides_disable_selector));
            mFonesignIV.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.ic_main_menu_sign_disable_selector));
            mViaTalkTV.setTextColor(mActivity.getResources().getColor(R.color.main_menu_class_text));
            mMouseTV.setTextColor(mActivity.getResources().getColor(R.color.main_menu_class_text));
            mBriefTV.setTextColor(mActivity.getResources().getColor(R.color.main_menu_class_text));
            mFonesignTV.setTextColor(mActivity.getResources().getColor(R.color.main_menu_class_text));
            mViaTalkLL.setEnabled(false);
            mMouseLL.setEnabled(false);
            mFonesignLL.setEnabled(false);
            mBriefLL.setEnabled(false);
            mFileTransferLL.setEnabled(false);
        }
    }

    private void toast(String massage) {
        // Builds a toast around a plain TextView with green text on the toast_bg drawable instead
        // of the default toast layout.
        Toast toast = new Toast(mActivity);
        toast.setDuration(Toast.LENGTH_SHORT);
        TextView textView = new TextView(mActivity);
        textView.setText(massage);
        textView.setTextColor(Color.parseColor("#228B22"));
        textView.setBackgroundResource(R.drawable.toast_bg);
        toast.setView(textView);
        toast.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case VoiceFileFragment.KEY_SELECT_FILE:
                // Forward the picked audio to the voice file fragment
                if (resultCode == Activity.RESULT_OK) {
                    if (mVoiceFileFragment != null)
                        mVoiceFileFragment.onActivityResult(requestCode, resultCode, data);
                }
                break;
            case MainActivity.KEY_INTENT_WIFI_REQUEST:
                // The result code is ignored; Wi-Fi state is checked again directly, and the
                // connect-to-PC dialog is offered when Wi-Fi is up but no destination is known.
                if (CommonUtility.isWifiConnected(mActivity)) {
                    if (SocketServerService.getDestinationAddress() == null)
                        SocketServerService.showConnectToPcDialog(mActivity);
                }
                break;
            default:
                break;
        }
    }

    public void sendCurrentFrangmentToPC() {
        // Fragment ids not listed below leave packet null, so nothing is queued.
        byte[] packet = null;
        // Map the current fragment id to the app mode sent to the PC
        switch (Global.mCurrentFragmentID) {
            case Define.Fragment.TextInputFragment:
            case Define.Fragment.KeyboardFragment:
                packet = PacketManager.createAppModePacket(Define.AppMode.VoiceInput);
                break;
            case Define.Fragment.BriefFragment:
                packet = PacketManager.createAppModePacket(Define.AppMode.SlidesControl);
                break;
            case Define.Fragment.SignFragment:
                packet = PacketManager.createAppModePacket(Define.AppMode.FoneSign);
                break;
            case Define.Fragment.MainFragment:
                // Being on the main menu maps to the Exit app mode.
                packet = PacketManager.createAppModePacket(Define.AppMode.Exit);
                break;
        }

        // Only PHONE2PC builds send the mode to the PC.
        if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC && packet != null) {
            synchronized (Global.mCCList) {
                Global.mCCList.addAll(CommonUtility.splitData(packet, Define.BLE.BLE_BUFFER_SIZE));
            }
        }
    }

    // Log for debug
    private void log(String msg) {
        // Debug logging is suppressed in the CN version.
        if (!Global.ismIsCNVersion) {
            Log.d(TAG, msg);
        }
    }

    public  void  attachFoneSignFragment()
    {
        // mFonesignLL is non-null only after onCreateView, which guards against attaching before
        // the menu view exists. The work runs through runOnUiThread, so this may be called off the
        // main thread, but getActivity() must still return an activity.
        if (mFonesignLL != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    {
                        if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
                            byte[] packet = PacketManager.createAppModePacket(Define.AppMode.FoneSign);
                            synchronized (Global.mCCList) {
                                Global.mCCList.addAll(CommonUtility.splitData(packet, Define.BLE.BLE_BUFFER_SIZE));
                            }
                        }
                        // A new sign fragment is created on every call, replacing the stored
                        // reference that onConnectionStatesChanged forwards to.
                        mFoneSignFragment = new FoneSignFragment();

                        if(mGotoFoneSignSetting) {
                            mFoneSignFragment.GotoFoneSignSettings(mGotoFoneSignSetting);
                            mGotoFoneSignSetting = false;
                        }


                        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                        transaction.add(R.id.layout_main, mFoneSignFragment).addToBackStack(null).commit();

                    }
                }
            });
        }
    }
    public  void  retachFoneSignFragment()
    {
        // Reuses the existing sign fragment; nothing happens if none was ever created.
        if (mFoneSignFragment != null ) {

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    {
                        if (CommonUtility.getPackageId() == Define.PACKAGE.PHONE2PC) {
                            byte[] packet = PacketManager.createAppModePacket(Define.AppMode.FoneSign);
                            synchronized (Global.mCCList) {
                                Global.mCCList.addAll(CommonUtility.splitData(packet, Define.BLE.BLE_BUFFER_SIZE));
                            }
                        }

                        if(mGotoFoneSignSetting) {
                            mFoneSignFragment.GotoFoneSignSettings(mGotoFoneSignSetting);
                            mGotoFoneSignSetting = false;
                        }

                        // Detach then attach in two transactions makes the fragment rebuild its
                        // view. Because both transactions are added to the back stack, this leaves
                        // two entries for Back to pop.
                        FragmentTransaction Ft = getActivity().getSupportFragmentManager().beginTransaction();
                        Ft.detach(mFoneSignFragment).addToBackStack(null).commit();
                        FragmentTransaction Ft1 = getActivity().getSupportFragmentManager().beginTransaction();
                        Ft1.attach(mFoneSignFragment).addToBackStack(null).commit();
                    }
                }
            });
        }
    }

    /**
     * Call before attachFoneSignFragment or retachFoneSignFragment to have the next sign fragment
     * open its settings; the flag is consumed by the next of those calls.
     */
    public  void  GotoFoneSignSetting(boolean Gotosetting)
    {
        mGotoFoneSignSetting = Gotosetting;
    }
}
