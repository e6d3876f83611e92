/*
 * Runs a screen that exchanges video files with a PC over the local network, then lets the user
 * play, inspect, share or manage the chosen or received file. onCreate builds the views and starts
 * PcBroadcastSender and PcListenTask on their own threads. Sending begins with SendFileInfoTask
 * and, once the PC agrees, streams the picked file over a blocking TCP SocketChannel. Receiving
 * asks the user first, writes into a cn.calvitec/recv folder and reports progress to the PC as UDP
 * JSON datagrams. Worker threads in this class report to the UI only by posting what-codes to
 * mMessageHandler, which runs on the main thread. Shared public fields hold the peer address and
 * ports, the open channel and files, the selected path and the busy markers mTransferState and
 * mSecondaryState that every button checks.
 */
package cn.calvitec.pro.huawei.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.listener.RightPopupMenu;
import app.ui.listener.PcBroadcastSender;
import app.ui.listener.SendFileInfoTask;
import app.ui.listener.PcSendStringTask;
import app.ui.listener.PcListenTask;
import app.ui.listener.RecvCancelListener;
import app.ui.listener.RecvConfirmListener;
import app.ui.listener.ExistFileOpenListener;
import app.ui.listener.ExistFileResendListener;
import app.dialogs.MediaScanHelper;
import app.dialogs.CustomDialog;

import cn.calvitec.pro.huawei.R;
import cn.calvitec.pro.huawei.util.CircularProgressView;

import com.umeng.analytics.MobclickAgent;

import app.util.FileUtils;
import common.util.AppUtils;
import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Sends video files to a PC and receives files from it over the local network,
 * and lets the user play, inspect and share the result.
 */

public class PcAcclActivity extends Activity
{
    private static final String TAG = "PcAcclActivity";
    
    /**
     * What-codes understood by mMessageHandler. Each value only has to differ from the others; the
     * negative one is posted from the main thread by openVideoFileInfo rather than by a transfer
     * thread.
     */
    private static final int MSG_SEARCH_PC_RECEIVE_RESPONSE_SUCCESS = 1;
    private static final int MSG_SEND_FILEINFO_RECEIVE_RESPONSE_SUCCESS = 2;
    private static final int MSG_SEND_FILEINFO_RECEIVE_RESPONSE_FAILURE = 3;
    private static final int MSG_SEND_VIDEOFILE_COPY_UPDATE = 4;
    private static final int MSG_SEND_FILEINFO_RECEIVE_RESPONSE_NOT_AGREE = 5;
    private static final int MSG_RECVFILE_COPY_UPDATE = 6;
    private static final int MSG_RECV_NEW_FILE_REQUEST = 7;
    private static final int MSG_ABOUT_OPEN_VIDEOFILE_INFO = -100;
    private static final int MSG_LOST_PC_LINK = 8;
    
    public String localIp;
    /**
     * PC name shown in parentheses after the found text when
     * MSG_SEARCH_PC_RECEIVE_RESPONSE_SUCCESS is handled.
     */
    public String mRemotePcName;
    /**
     * Peer address used for both the TCP data connection and the UDP control datagrams.
     */
    public String mRemoteIp;
    /**
     * TCP port that sendFileData and receiveFileData connect to for the file bytes.
     */
    public int mRemoteDataPort;
    /**
     * Absolute path resolved from the picker result. The transfer button refuses to start while it
     * is null or empty.
     */
    public String mPickedVideoPath = null;
    /**
     * The transfer button requires this to be true and clears it at the start of each send
     * attempt.
     */
    public boolean mHasMCConnected = false;
    /**
     * False from onCreate on, and true once onDestroy has run.
     */
    public boolean mIsActivityDestroy = false;
    /**
     * UDP port on the PC that receives FILE_INFO_RESPONSE and FILE_PROGRESS_NOTIFY datagrams; it
     * is separate from the TCP data port.
     */
    public int mRemoteRecvPort;
    /**
     * Data connection of the current transfer. It is replaced on each transfer and closed by
     * receiveFileData on success or by closeTransfer after a failed receive.
     */
    public SocketChannel mDataChannelSocket;
    public RandomAccessFile mSendFile, mRecvFile;
    /**
     * Path that the play, info and share buttons act on: either the picked file or the receive
     * target set by beginRecv.
     */
    public String mSelectedFilePath;
    public String lastPeerAddress;
    public long transferDeadline;
    public DatagramSocket mListenSocket;
    
    /**
     * Finishes this screen when the finish.activity broadcast registered in onCreate arrives;
     * onDestroy unregisters it.
     */
    public BroadcastReceiver mProcessFinishActivityReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            AppUtils.logMessage("onReceive: ", intent, TAG);
            
            PcAcclActivity.this.finish();
        }
    };
    
    /**
     * Created during construction of the activity, on the main thread and without an explicit
     * Looper, so every message is handled on the main thread where views may be changed, including
     * messages sent from transfer threads. Returning false lets Handler.handleMessage run
     * afterwards, which does nothing here.
     */
    public Handler mMessageHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            switch (msg.what)
            {
            // Peer lost: the status line goes back to the searching text, and no transfer state is
            // changed.
            case MSG_LOST_PC_LINK:
                Log.v(TAG, "MSG_LOST_PC_LINK");
                
                mLinkstatusTextView.setText(R.string.pcaacl_activity_transfer_note_searching_text);
                
                break;
                
            case MSG_SEARCH_PC_RECEIVE_RESPONSE_SUCCESS:
                Log.v(TAG, "MSG_SEARCH_PC_RECEIVE_RESPONSE_SUCCESS");
                
                mLinkstatusTextView.setText(getString(R.string.pcaacl_activity_transfer_note_searched_text) + "(" + mRemotePcName + ")");
                
                break;
                
            // The PC accepted the offered file, so the send continues with the picked path on a
            // new thread. This keeps network I/O off the main thread, where it would block the UI.
            case MSG_SEND_FILEINFO_RECEIVE_RESPONSE_SUCCESS:
                Log.v(TAG, "MSG_SEND_FILEINFO_RECEIVE_RESPONSE_SUCCESS");
                
                mTransferStateTextView.setText(R.string.pcaacl_activity_transfer_note_transfering_text);
                
                String filePath = mPickedVideoPath;
                
                new Thread(new PcSendStringTask(PcAcclActivity.this, filePath)).start();
                
                break;
                
            case MSG_SEND_FILEINFO_RECEIVE_RESPONSE_FAILURE:
                Log.v(TAG, "MSG_SEND_FILEINFO_RECEIVE_RESPONSE_FAILURE");
                
                mTransferStateTextView.setText(R.string.pcaacl_activity_transfer_note_transfer_failure_text);
                
                break;
                
            case MSG_SEND_VIDEOFILE_COPY_UPDATE:
                // arg1 is a percentage. Any value at or above 100 shows the success text and is
                // clamped, so a posted 103 is displayed as 100% and the progress view never goes
                // past full.
                int sendProcess = msg.arg1;
                
                if(sendProcess >= 100)
                {
                    mTransferStateTextView.setText(R.string.pcaacl_activity_transfer_note_success_text);
                    sendProcess = 100;
                }
                
                mProgressView.setProgress(sendProcess);
                mProgressTextView.setText(sendProcess + "%");
                
                break;
                
            // The PC refused the offer; only the state text changes, and the picked path stays set
            // for another try.
            case MSG_SEND_FILEINFO_RECEIVE_RESPONSE_NOT_AGREE:
                Log.v(TAG, "MSG_SEND_FILEINFO_RECEIVE_RESPONSE_NOT_AGREE");
                
                mTransferStateTextView.setText(R.string.pcaacl_activity_transfer_note_transfer_not_agree_text);
                
                break;
                
            // Same clamp as the send case but with the receive-success text. receiveFileData posts
            // values computed as offset*100/fileSize, so 100 arrives exactly when the last byte is
            // written.
            case MSG_RECVFILE_COPY_UPDATE:
                int recvProcess = msg.arg1;
                
                if(recvProcess >= 100)
                {
                    mTransferStateTextView.setText(R.string.pcaacl_activity_recv_note_success_text);
                    recvProcess = 100;
                    
                }
                
                mProgressView.setProgress(recvProcess);
                mProgressTextView.setText(recvProcess + "%");
                
                break;
                
            // Fills the views bound by openVideoFileInfo, which has to run first or these fields
            // are null. Size and date are shown only when the file exists. The date uses the
            // device's default zone and locale, e.g. lastModified 0 shows as 1970-01-01 00:00:00
            // under UTC.
            case MSG_ABOUT_OPEN_VIDEOFILE_INFO:
                {
                    String fileNameStr = getString(R.string.video_info_popup_file_name_text) + FileUtils.getFileName(mSelectedFilePath);
                    mFileNameTextView.setText(fileNameStr);
                    
                    File file = new File(mSelectedFilePath);
                    
                    if (file.exists())
                    {
                        String fileSizeStr = FileUtils.formatFileSize(file.length());
                        fileSizeStr = getString(R.string.main_activity_filesize_text) + fileSizeStr;
                        mFileSizeTextView.setText(fileSizeStr);
                        
                        long lastTime = file.lastModified();
                        SimpleDateFormat sm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        String dateString = sm.format(new Date(lastTime));
                        String fileDateStr = getString(R.string.video_info_popup_file_date_text) + dateString;
                        mFileDateTextView.setText(fileDateStr);
                    }
                    
                    String filePathStr = getString(R.string.video_info_popup_file_path_text) + mSelectedFilePath;
                    mFilePathTextView.setText(filePathStr);
                    
                    break;
                }
                
            // The offer's name and size travel in the Bundle so that the accept dialog is built on
            // the main thread rather than on the thread that posted it.
            case MSG_RECV_NEW_FILE_REQUEST:
                Bundle bundle = msg.getData();
                String fileName = bundle.getString("fileName");
                long fileSize = bundle.getLong("fileSize");
                
                PcAcclActivity.showRecvDialog(PcAcclActivity.this, fileName, fileSize);
                
                break;
            }
            
            return false;
        }
    });
    
    /**
     * Static bridge that sends the accept or refuse datagram for an offered file. It returns after
     * one UDP send attempt and reports no failure to the caller.
     */
    public static void replyFileInfo(PcAcclActivity activity, String fileName, long fileSize, boolean agree)
    {
        activity.sendFileInfoResponse(fileName, fileSize, agree);
    }
    
    /**
     * Blocking TCP connection to the PC's data port, which is separate from the UDP port
     * mRemoteRecvPort used for control messages. The file from offset 0 is handed to
     * FileChannel.transferTo until every byte is sent, and the log reports the file length as the
     * amount sent.
     */
    public static void sendFileData(PcAcclActivity activity, String path) throws IOException
    {
        InetSocketAddress remoteAddr = new InetSocketAddress(activity.mRemoteIp, activity.mRemoteDataPort);
        activity.mDataChannelSocket = SocketChannel.open();
        activity.mDataChannelSocket.configureBlocking(true);
        activity.mDataChannelSocket.connect(remoteAddr);
        
        // Kept in a field so that the handle outlives this call. The socket and file are still
        // open when this method returns or throws.
        activity.mSendFile = new RandomAccessFile(path, "r");  
        long fileLen = activity.mSendFile.length();
        long startTime = System.currentTimeMillis();
        
        long sent = 0;
        while (sent < fileLen)
        {
            // transferTo may move fewer bytes than asked, so each pass restarts at sent with only
            // the remaining count. A result of 0 or less means the file no longer has the bytes
            // its opening length promised, and the method throws instead of spinning.
            long n = activity.mSendFile.getChannel().transferTo(sent, fileLen - sent, activity.mDataChannelSocket);
            if (n <= 0)
            {
                throw new IOException("File ended before all data was sent");
            }
            sent += n;
        }
        
        Log.v(TAG, "total bytes transferred--" + fileLen + " and time taken in MS--" + (System.currentTimeMillis() - startTime));
    }
    
    /** Closes a failed send's or receive's data connection and file. */
    public void closeTransfer(RandomAccessFile file)
    {
        // Each close is in its own try, so a failing socket close still lets the file close.
        // Errors are ignored here because the transfer is already being abandoned. Passing null
        // for the file closes only the socket.
        try
        {
            if (mDataChannelSocket != null) mDataChannelSocket.close();
        }
        catch (IOException ignored) {}
        try
        {
            if (file != null) file.close();
        }
        catch (IOException ignored) {}
    }
    
    /**
     * Static bridge to beginRecv. It starts the receive directly, without the existing-file check
     * that promptRecvFile does first.
     */
    public static void startRecvFile(PcAcclActivity activity, String recvFileName, long recvFileSize)
    {
        activity.beginRecv(recvFileName, recvFileSize);
    }
    
    /**
     * Shows the accept-or-refuse dialog for a file the PC offers. The views are looked up only
     * after show(), and the name and size are passed to both button listeners so either answer
     * refers to this offer.
     */
    public static void showRecvDialog(PcAcclActivity activity, String fileName, long fileSize)
    {
        CustomDialog dialog = new CustomDialog(activity);
        
        dialog.show();
        
        TextView titleTextView = (TextView) dialog.findViewById(R.id.custom_dialog_title_text_view_id);
        TextView messageTextView = (TextView) dialog.findViewById(R.id.custom_dialog_message_text_view_id);
        Button cancelButton = (Button) dialog.findViewById(R.id.custom_dialog_cancel_button_id);
        Button confirmButton = (Button) dialog.findViewById(R.id.custom_dialog_confirm_button_id);
        
        titleTextView.setText(activity.getString(R.string.activity_dialog_alert_title));
        messageTextView.setText(activity.getString(R.string.pcaccl_activity_dialog_recv_file));
        cancelButton.setText(activity.getString(R.string.activity_dialog_cancel));
        confirmButton.setText(activity.getString(R.string.activity_dialog_confirm));
        cancelButton.setOnClickListener(new RecvCancelListener(activity, dialog, fileName, fileSize));
        confirmButton.setOnClickListener(new RecvConfirmListener(activity, dialog, fileName, fileSize));
    }
    
    /**
     * Computes the target as cn.calvitec/recv/fileName. That folder is under the app's Movies
     * directory when the API level is above 29 and mSupportAndroidR is set, and under the
     * external-storage root otherwise. If the file already exists, a dialog lets the user open the
     * existing copy or receive it again. Otherwise the receive starts at once through beginRecv.
     */
    public static void promptRecvFile(PcAcclActivity activity, String fileName, long fileSize)
    {
        String path = null;
        
        File sdFileDir = Build.VERSION.SDK_INT > 29 && activity.mSupportAndroidR ? activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES) : Environment.getExternalStorageDirectory();
        File tempDir = new File(sdFileDir, "cn.calvitec/recv/");
        if (!tempDir.exists())
        {
            tempDir.mkdirs();
        }
        if (AppUtils.fileExists(path = AppUtils.joinPath(tempDir, new StringBuilder(), "/", fileName) ))
        {
            // From here on, path names the folder, not the file. The open listener gets the folder
            // and the name separately, and the resend listener gets only the name and size.
            path = tempDir.getAbsolutePath();
            
            CustomDialog dialog = new CustomDialog(activity);
            dialog.show();
            TextView titleTextView = (TextView) dialog.findViewById(R.id.custom_dialog_title_text_view_id);
            TextView messageTextView = (TextView) dialog.findViewById(R.id.custom_dialog_message_text_view_id);
            Button cancelButton = (Button) dialog.findViewById(R.id.custom_dialog_cancel_button_id);
            Button confirmButton = (Button) dialog.findViewById(R.id.custom_dialog_confirm_button_id);
            titleTextView.setText(activity.getString(R.string.activity_dialog_alert_title));
            messageTextView.setText(activity.getString(R.string.transcode_activity_dialog_file_exist));
            cancelButton.setText(activity.getString(R.string.transcode_activity_dialog_cancel));
            confirmButton.setText(activity.getString(R.string.transcode_activity_dialog_confirm));
            // The cancel button opens the existing copy and the confirm button receives again, so
            // the labels come from the transcode dialog strings rather than from plain cancel and
            // confirm.
            cancelButton.setOnClickListener(new ExistFileOpenListener(activity, dialog, fileName, path, fileSize));
            confirmButton.setOnClickListener(new ExistFileResendListener(activity, dialog, fileName, fileSize));
        }
        else
        {
            activity.beginRecv(fileName, fileSize);  
        }
    }
    
    /**
     * Runs on the thread started by beginRecv, and any IOException reaches that thread's catch
     * block. The TCP data connection is opened before the agree=yes datagram is sent, so the
     * connection already exists when the acceptance goes out. The storage folder is then chosen
     * the same way as in promptRecvFile and beginRecv.
     */
    public static void receiveFileData(PcAcclActivity activity, String fileName, long fileSize) throws IOException
    {
        InetSocketAddress remoteAddr = new InetSocketAddress(activity.mRemoteIp, activity.mRemoteDataPort);
        activity.mDataChannelSocket = SocketChannel.open();
        activity.mDataChannelSocket.configureBlocking(true); 
        activity.mDataChannelSocket.connect(remoteAddr);
        
        activity.sendFileInfoResponse(fileName, fileSize, true);
        
        File sdFileDir = Build.VERSION.SDK_INT > 29 && activity.mSupportAndroidR ? activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES) : Environment.getExternalStorageDirectory();
        File tempDir = new File(sdFileDir, "cn.calvitec/recv/");
        if (!tempDir.exists())
        {
            tempDir.mkdirs();
        }
        
        String filePath = AppUtils.joinPath(tempDir, new StringBuilder(), "/", fileName);
        
        // Rejects names whose canonical path leaves the recv folder, e.g. ../x.mp4, before any
        // file is opened or created.
        if (!isInsideDir(tempDir, filePath))
        {
            activity.mDataChannelSocket.close();
            throw new IOException("Invalid file name: " + fileName);
        }
        
        // Mode "rw" creates the file if missing; an existing file is cut to fileSize, so a file
        // received again over a longer one keeps no old bytes.
        activity.mRecvFile = new RandomAccessFile(filePath, "rw");
        activity.mRecvFile.setLength(fileSize);
        
        // Loop state: offset is the next file position to write, pendingData is what is still to
        // come, and preProgress is the last whole percentage reported. A fileSize of 0 skips the
        // loop, so no division by zero happens and an empty file is left behind.
        long percentage = 0;
        long preProgress = 0;
        long pendingData = fileSize;
        long offset = 0;
        long startTime = System.currentTimeMillis();
        
        while(offset < fileSize)
        {	
            // Chunk limit of 262144 bytes, shrunk for the tail. If each call fills its chunk, a
            // 600000-byte file is read as 262144, 262144 and then 75712 bytes.
            long dataSize = 1024 * 256;
            
            if(pendingData < dataSize)
            {
                dataSize = pendingData;
            }
            
            // transferFrom writes straight into the file at offset and may return fewer bytes than
            // asked, so offset and pendingData advance by the actual count. A result of 0 means
            // the PC closed the stream early, and the method throws.
            long bytesRecvd = activity.mRecvFile.getChannel().transferFrom(activity.mDataChannelSocket, offset, dataSize);
            if (bytesRecvd <= 0)
            {
                throw new IOException("Connection closed before file was complete");
            }
            offset += bytesRecvd;
            pendingData -= bytesRecvd;
            
            // Report progress to the PC and the UI whenever the percentage changes
            percentage = (offset * 100) / fileSize;
            // Integer division floors the percentage. For example, offset 262144 of 600000 gives
            // 43, so at most one notification goes out per whole percent however small the chunks
            // are. offset*100 fits in a long for files under about 92 PB.
            if(percentage != preProgress)
            {
                preProgress = percentage;
                
                DatagramSocket udpSocket = null;
                
                try
                {
                    // A fresh UDP socket for each notification, closed in finally. Any failure is
                    // logged and the receive carries on, so a lost progress datagram never aborts
                    // the file.
                    udpSocket = new DatagramSocket();
                    Gson jsonEncoder = new Gson();
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("msg", "FILE_PROGRESS_NOTIFY");
                    map.put("progress", Long.toString(preProgress));
                    String s = jsonEncoder.toJson(map);
                    
                    Log.e(TAG, "file recv progress json " + s + ",remoteIp " + activity.mRemoteIp + ",remoteP2pRecvPort " + activity.mRemoteRecvPort);
                    
                    // Android's default charset is UTF-8; this payload holds only ASCII keys and
                    // digits.
                    byte[] b = s.getBytes();
                    DatagramPacket dp = new DatagramPacket(b, b.length, InetAddress.getByName(activity.mRemoteIp), activity.mRemoteRecvPort);
                    dp.setData(b);
                    
                    udpSocket.send(dp);  
                    
                    Log.d(TAG, "file recv progress over.");
                }
                catch (Exception e)
                {  
                    e.printStackTrace();
                    
                    Log.d(TAG, "file recv progress exception, e is " + e);
                }
                finally
                {
                    if (udpSocket != null)
                    {
                        udpSocket.close();
                    }
                }
                
                // A new Message for each update, with the percentage (0 to 100) in arg1. It is
                // handled on the main thread by the MSG_RECVFILE_COPY_UPDATE case.
                Message msg = new Message();
                msg.what = MSG_RECVFILE_COPY_UPDATE;
                msg.arg1 = ((int)percentage);
                activity.mMessageHandler.sendMessage(msg);
            }
        }
        
        long endTime = System.currentTimeMillis();
        
        Log.v(TAG, "total bytes received--" + fileSize + " and time taken in MS--" + (endTime - startTime));
        
        if (Build.VERSION.SDK_INT <= 29 || !activity.mSupportAndroidR)
        {
            File newFile = new File(filePath);
            
            if (newFile.exists())
            {
                MediaScanHelper msch = new MediaScanHelper(activity);
                msch.target = newFile;
                msch.mimeType = "video/*";
                msch.scanner.connect();
            }
        }
        
        // Closing the FileChannel also closes mRecvFile. Neither close runs if the loop threw,
        // which is the case beginRecv handles with closeTransfer.
        activity.mDataChannelSocket.close();
        activity.mRecvFile.getChannel().close();
    }

    /**
     * Compares canonical paths, which resolve .. and symbolic links. The added separator stops a
     * sibling such as recv2 from matching recv, and a name that resolves to the folder itself also
     * fails.
     */
    private static boolean isInsideDir(File dir, String path) throws IOException
    {
        String base = dir.getCanonicalPath();
        String target = new File(path).getCanonicalPath();
        return target.startsWith(base + File.separator);
    }

    /**
     * Sends a FILE_INFO_RESPONSE JSON object as one datagram to mRemoteIp:mRemoteRecvPort. It
     * holds fileName, fileSize as a decimal string (1048576 becomes "1048576") and agree as yes or
     * no. Key order follows HashMap iteration and is not fixed. Any exception, including an
     * unresolvable host, is logged and swallowed.
     */
    public final void sendFileInfoResponse(String fileName, long fileSize, boolean agree)
    {
        DatagramSocket udpSocket = null;
        
        try
        {
            udpSocket = new DatagramSocket();
            
            Gson jsonEncoder = new Gson();
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("msg", "FILE_INFO_RESPONSE");
            map.put("fileName", fileName);
            map.put("fileSize", Long.toString(fileSize));
            
            if(agree == true)
            {
                map.put("agree", "yes");
            }
            else
            {
                map.put("agree", "no");
            }
            
            String s = jsonEncoder.toJson(map);
            
            Log.e(TAG, "send file info json " + s + ",remoteIp " + mRemoteIp + ",remoteP2pRecvPort " + mRemoteRecvPort);
            
            // A non-ASCII fileName goes out UTF-8 encoded under Android's default charset, so the
            // datagram's byte length can exceed the string's length.
            byte[] b = s.getBytes();
            DatagramPacket dp = new DatagramPacket(b, b.length, InetAddress.getByName(mRemoteIp), mRemoteRecvPort);
            dp.setData(b);
            
            udpSocket.send(dp);  
            
            Log.d(TAG, "send file info response over.");
        }
        catch (Exception e)
        {  
            e.printStackTrace();
            
            Log.d(TAG, "send file info response exception, e is " + e);
        }
        finally
        {
            if (udpSocket != null)
            {
                udpSocket.close();
            }
        }
    }
    
    /**
     * On the main thread it computes the target path, shows it with the storage prefix removed,
     * makes it the selected file and sets the receiving text. The network work then runs on a new
     * thread.
     */
    public final void beginRecv(final String fileName, final long fileSize)
    {
        File sdFileDir = Build.VERSION.SDK_INT > 29 && mSupportAndroidR ? getExternalFilesDir(Environment.DIRECTORY_MOVIES) : Environment.getExternalStorageDirectory();
        File directory = new File(sdFileDir, "cn.calvitec/recv/");
        if (!directory.exists())
        {
            directory.mkdirs();
        }
        
        String path = AppUtils.joinPath(directory, new StringBuilder(), "/", fileName);
        
        String romPath = Environment.getExternalStorageDirectory().toString();
        
        String sdPath = getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString();
        
        String displayPath = path;
        
        // The app Movies folder is tested first because on Android it normally lies under the
        // external-storage root. Testing the root first would leave its Android/data part in the
        // shown text. For example, /storage/emulated/0/cn.calvitec/recv/a.mp4 shows as
        // /cn.calvitec/recv/a.mp4.
        if(path.contains(sdPath))
        {
            displayPath = path.replace(sdPath, "");
        }
        else if(path.contains(romPath))
        {
            displayPath = path.replace(romPath, "");
        }
        
        mFilePathEditText.setText(displayPath);
        mTransferStateTextView.setText(R.string.pcaacl_activity_transfer_note_recving_text);
        
        mSelectedFilePath = path;
        
        new Thread(
                new Runnable()
                {
                    public void run()
                    {
                        try
                        {
                            // 102 marks a receive in progress, and while it is set every button
                            // answers with the busy toast. 103 marks success and 0 marks failure,
                            // and either one lets the buttons act again.
                            mTransferState = 102;
                            PcAcclActivity.receiveFileData(PcAcclActivity.this, fileName, fileSize);
                            mTransferState = 103;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            // The socket and file are closed and the UI shows the transfer-failure
                            // text. Any partly written file is kept on disk.
                            closeTransfer(mRecvFile);
                            mTransferState = 0;
                            mMessageHandler.sendEmptyMessage(MSG_SEND_FILEINFO_RECEIVE_RESPONSE_FAILURE);
                        }
                    }
                }
                ).start();
    }
    
    /**
     * Handles the result of selectVideo under request code 31415. A null Intent leaves everything
     * unchanged. A path that cannot be resolved or is empty shows a toast. Otherwise the picked
     * path becomes both the send source and mSelectedFilePath, shown with the same prefix
     * stripping as in beginRecv.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent returnedIntent)
    {  
        Log.d(TAG, "requestCode is " + requestCode +",resultCode is " + resultCode);  
        
        switch (requestCode)
        {
            case 31415:
                if (returnedIntent != null)
                {
                    Uri uri = returnedIntent.getData();
                    
                    mPickedVideoPath = FileUtils.getPathFromUri(PcAcclActivity.this, uri);
                    
                    Log.d(TAG, AppUtils.newStringBuilder("getDataString is ").append(uri.getPath()).toString());
                    AppUtils.appendAndLog(new StringBuilder().append("videoUrlPath is "), mPickedVideoPath, TAG);
                    
                    if(mPickedVideoPath != null && !mPickedVideoPath.isEmpty() && mPickedVideoPath.length() != 0)
                    {   
                        if(mPickedVideoPath != null && !mPickedVideoPath.isEmpty() && mPickedVideoPath.length() > 0)
                        {
                            String romPath = Environment.getExternalStorageDirectory().toString();
                            
                            String sdPath = getExternalFilesDir(Environment.DIRECTORY_MOVIES).toString();
                            
                            String path = mPickedVideoPath;
                            
                            if(path.contains(sdPath))
                            {
                                path = path.replace(sdPath, "");
                            }
                            else if(path.contains(romPath))
                            {
                                path = path.replace(romPath, "");
                            }
                            
                            mFilePathEditText.setText(path);
                            mSelectedFilePath = mPickedVideoPath;
                        }
                    }
                    else
                    {
                        Toast.makeText(PcAcclActivity.this, R.string.main_activity_open_video_failure_toast_text, Toast.LENGTH_SHORT).show();
                    }
                }
                
                break;
        }
        
        super.onActivityResult(requestCode, resultCode, returnedIntent);
    }
    
    /**
     * beginRecv sets mTransferState to 102 while receiving, 103 when the receive finishes and 0
     * after a failure. The buttons treat 102 or a mSecondaryState of 202 as busy.
     */
    public int mTransferState = 0, mSecondaryState;
    public boolean legacyMode = false;
    
    public EditText mFilePathEditText;
    public TextView mLinkstatusTextView;
    public TextView mTransferStateTextView;
    
    public CircularProgressView mProgressView;
    public TextView mProgressTextView;
    
    public Button mPlayResultVideoBtn;
    public Button mVideoInfoResultBtn;
    public Button mShareResultBtn;
    public Button mManageVoutBtn;
    
    public TextView mUserManualTextView;
    
    /**
     * Views of the file-info dialog. They are rebound each time openVideoFileInfo runs, so they
     * always point at the newest dialog.
     */
    public TextView mFileNameTextView;
    public TextView mFileSizeTextView;
    public TextView mReduceRateTextView;
    public TextView mResolutionTextView;
    public TextView mFramerateTextView;
    public TextView mDurationTextView;
    public TextView mBpsTextView;
    public TextView mFileDateTextView;
    public TextView mFilePathTextView;
    
    private View.OnClickListener mBackImageViewOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Log.v(TAG, "mBackImageView onClick");
            
            PcAcclActivity.this.finish();
        }
    };
    
    private View.OnClickListener mOpenVideoBtnOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Log.v(TAG, "mOpenVideoBtn onClick");
            
            // Picking is refused while either busy marker is set, so the selected path cannot
            // change in the middle of a transfer.
            if (mTransferState != 102 && mSecondaryState != 202)
            {
                PcAcclActivity.this.selectVideo();
            }
            else
            {
                Toast.makeText(PcAcclActivity.this.getApplicationContext(), R.string.pcaacl_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
            }
        }
    };
    
    private View.OnClickListener mTransferVideoBtnOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Log.v(TAG, "mTransferVideoBtn onClick");
            
            if (PcAcclActivity.this.mPickedVideoPath == null || 
                    PcAcclActivity.this.mPickedVideoPath.isEmpty() || 
                    PcAcclActivity.this.mPickedVideoPath.length() == 0)
            {
                Toast.makeText(PcAcclActivity.this, R.string.main_activity_open_file_first_toast_text, Toast.LENGTH_SHORT).show();
                
                return;
            }
            
            // With the same busy test as the other buttons, a new send cannot start during a
            // receive.
            if (PcAcclActivity.this.mTransferState != 102 && mSecondaryState != 202)
            {
                if (!mHasMCConnected)
                {
                    Toast.makeText(PcAcclActivity.this.getApplicationContext(), R.string.pcaacl_activity_check_link_toast_text, Toast.LENGTH_SHORT).show();
                    
                    return;
                }
                
                mTransferStateTextView.setText(R.string.pcaacl_activity_transfer_note_send_agree_text);
                
                // Cleared before the worker starts, so a second tap gets the link toast until the
                // flag is set true again.
                mHasMCConnected = false;
                new Thread(new SendFileInfoTask(PcAcclActivity.this)).start();
            }
            else
            {
                Toast.makeText(PcAcclActivity.this.getApplicationContext(), R.string.pcaacl_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
            }
        }
    };
    
    private View.OnClickListener mResultPlayVideoBtnOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Log.v(TAG, "mResultPlayVideoBtn onClick");
            
            if (PcAcclActivity.this.mTransferState != 102 && mSecondaryState != 202)
            {
                if (PcAcclActivity.this.mSelectedFilePath == null)
                {
                    Toast.makeText(PcAcclActivity.this.getApplicationContext(), R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
                    
                    return;
                }
                
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setDataAndType(
                        Uri.parse(AppUtils.newStringBuilder("file://").append(PcAcclActivity.this.mSelectedFilePath).toString()), 
                        "video/*");
                
                if (PcAcclActivity.this.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null)
                {
                    startActivity(intent);
                }
                else
                {
                    Toast.makeText(PcAcclActivity.this.getApplicationContext(), R.string.transcode_activity_not_found_player_toast_text, Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                Toast.makeText(PcAcclActivity.this.getApplicationContext(), R.string.pcaacl_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
            }
        }
    };
    
    private View.OnClickListener mResultVideoInfoBtnOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Log.v(TAG, "mResultVideoInfoBtn onClick");
            
            if (PcAcclActivity.this.mTransferState != 102 && mSecondaryState != 202)
            {
                if (PcAcclActivity.this.mSelectedFilePath == null)
                {
                    Toast.makeText(PcAcclActivity.this.getApplicationContext(), R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
                    
                    return;
                }
                
                // The info dialog opens only for an existing file, so the handler's size and date
                // branch normally runs.
                File file = new File(PcAcclActivity.this.mSelectedFilePath);
                
                if (!file.exists())
                {
                    Toast.makeText(PcAcclActivity.this.getApplicationContext(), R.string.transcode_activity_file_not_exist_toast_text, Toast.LENGTH_SHORT).show();
                    
                    return;
                }
                
                PcAcclActivity.this.openVideoFileInfo();
            }
            else
            {
                Toast.makeText(PcAcclActivity.this.getApplicationContext(), R.string.pcaacl_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
            }
        }
    };
    
    private View.OnClickListener mResultShareVideoBtnOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Log.v(TAG, "mResultShareVideoBtn onClick");
            
            if (PcAcclActivity.this.mTransferState != 102 && mSecondaryState != 202)
            {
                // shareVideo does its own null check, so a null path is handled there.
                PcAcclActivity.this.shareVideo(PcAcclActivity.this.mSelectedFilePath);
            }
            else
            {
                Toast.makeText(PcAcclActivity.this.getApplicationContext(), R.string.pcaacl_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
            }
        }
    };
    
    private View.OnClickListener mResultManageVoutBtnOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            Log.v(TAG, "mResultManageVoutBtn onClick");
            
            if (PcAcclActivity.this.mTransferState != 102 && mSecondaryState != 202)
            {
                PcAcclActivity.this.manageVout();
            }
            else
            {
                Toast.makeText(PcAcclActivity.this.getApplicationContext(), R.string.pcaacl_activity_doing_toast_text, Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Read from preferences in onCreate. With an API level above 29 it moves the recv folder into
     * the app's Movies directory and turns off media scanning of received files.
     */
    public boolean mSupportAndroidR = false;

    /**
     * Lets any app that offers video content return a file. The result arrives in onActivityResult
     * under the same request code.
     */
    private void selectVideo()
    {
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("video/*");
        startActivityForResult(intent, 31415);
    }
    
    private void shareVideo(String fileToShare)
    {
        if (fileToShare == null)
        {
            Toast.makeText(PcAcclActivity.this.getApplicationContext(), R.string.transcode_activity_infile_null_toast_text, Toast.LENGTH_SHORT).show();
        }
        else
        {
            File sourceFile = new File(fileToShare);
            
            if (sourceFile.exists())
            {
                Intent sendIntent = AppUtils.createIntent("android.intent.action.SEND");
                sendIntent.putExtra("android.intent.extra.STREAM", Uri.fromFile(sourceFile));
                sendIntent.setType("video/*");
                startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.transcode_activity_result_share_btn_text)));
            }
        }
    }
    
    /**
     * Opens ManageVoutActivity with the extra from=PcAcclActivity, so the target can tell which
     * screen started it.
     */
    private void manageVout()
    {
        Intent intent = new Intent(this, ManageVoutActivity.class);
        intent.setAction("android.intent.action.MAIN");
        intent.putExtra("from", "PcAcclActivity");
        startActivity(intent);
    }

    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        CalviTec.backgroundTimestamp = 0L;
        
        registerReceiver(this.mProcessFinishActivityReceiver, new IntentFilter("cn.calvitec.pro.huawei.finish.activity"));
        
        // requestWindowFeature must come before setContentView or Android throws. setFeatureInt
        // then installs the custom title bar layout.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        this.setContentView(R.layout.activity_pcaacl);
        
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.pcaccl_activity_title_bar);
        
        // Mode 0 is Context.MODE_PRIVATE. The two flags read here choose the storage folder and
        // whether the manual text is hidden.
        SharedPreferences settings = getSharedPreferences("CalviTecPreference", 0);
        this.mSupportAndroidR = settings.getBoolean("isSupportAndroidR", false);
        this.mFilePathEditText = ((EditText) findViewById(R.id.pcaacl_activity_file_path_edit_text_id));
        this.mTransferStateTextView = ((TextView) findViewById(R.id.pcaacl_activity_transfering_text_view_id));
        this.mLinkstatusTextView = ((TextView) findViewById(R.id.pcaacl_activity_linkstatus_text_view_id));
        this.mProgressView = ((CircularProgressView) findViewById(R.id.transcode_activity_progress_id));
        this.mProgressTextView = ((TextView) findViewById(R.id.pcaacl_activity_progress_text_view_id));
        
        this.mPlayResultVideoBtn = ((Button) findViewById(R.id.pcaacl_activity_result_play_video_btn_id));
        this.mVideoInfoResultBtn = ((Button) findViewById(R.id.pcaacl_activity_result_video_info_btn_id));
        this.mShareResultBtn = ((Button) findViewById(R.id.pcaacl_activity_result_share_btn_id));
        this.mManageVoutBtn = ((Button) findViewById(R.id.pcaacl_activity_manage_vout_btn_id));
        
        this.mUserManualTextView = ((TextView) findViewById(R.id.pcaacl_activity_user_manual_text_view_id));
        this.mUserManualTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        if (settings.getBoolean("isHideNoteInfo", false))
        {
            this.mUserManualTextView.setVisibility(View.GONE);
        }
        
        ImageView backImageView = (ImageView) findViewById(R.id.pcaccl_activity_back_image_view);
        backImageView.setOnClickListener(this.mBackImageViewOnClickListener);
        
        final ImageView moreImageView = (ImageView) findViewById(R.id.pcaccl_activity_more_image_view);
        // Builds a new popup menu anchored to the more icon on each tap instead of reusing one.
        moreImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.v(TAG, "mMoreImageView onClick");
                
                RightPopupMenu mRightPopupMenu = 
                        new RightPopupMenu(PcAcclActivity.this, moreImageView);
                
                mRightPopupMenu.showPopup();
            }
        });
        
        Button openVideoBtn = ((Button) findViewById(R.id.pcaacl_activity_open_btn_id));
        openVideoBtn.setOnClickListener(this.mOpenVideoBtnOnClickListener);
        
        Button transferVideoBtn = ((Button) findViewById(R.id.pcaacl_activity_transfer_file_btn_id));
        transferVideoBtn.setOnClickListener(this.mTransferVideoBtnOnClickListener);
        
        this.mPlayResultVideoBtn.setOnClickListener(this.mResultPlayVideoBtnOnClickListener);
        
        this.mVideoInfoResultBtn.setOnClickListener(this.mResultVideoInfoBtnOnClickListener);
        
        this.mShareResultBtn.setOnClickListener(this.mResultShareVideoBtnOnClickListener);
        
        this.mManageVoutBtn.setOnClickListener(this.mResultManageVoutBtnOnClickListener);
        
        // Both workers start only after every view and listener is bound, because the handler
        // cases they can trigger write to these views.
        Thread broadcastThread = new Thread(new PcBroadcastSender(this));
        broadcastThread.start();
        
        mIsActivityDestroy = false;
        mHasMCConnected = false;
        
        new Thread(new PcListenTask(this)).start();
    }
    
    public void onResume()
    {
        super.onResume();
        
        CalviTec.checkBackgroundTimeout();
        // Umeng analytics expects onResume and onPause in pairs, which is why onPause makes the
        // matching call.
        MobclickAgent.onResume(this);
    }
    
    public void onPause()
    {
        super.onPause();
        MobclickAgent.onPause(this);
    }
    
    public void onDestroy()
    {
        super.onDestroy();
        
        if(mProcessFinishActivityReceiver != null)
        {
            unregisterReceiver(this.mProcessFinishActivityReceiver);
        }
        
        // Tells background code that reads mIsActivityDestroy that this screen has been destroyed.
        mIsActivityDestroy = true;
        
        // Ends PcListenTask's wait and frees port 12037 for the next start of the screen.
        if (mListenSocket != null)
        {
            mListenSocket.close();
        }
    }
    
    /**
     * Shows the info dialog, binds its views into the fields, hides the rows this screen has no
     * values for, and then posts MSG_ABOUT_OPEN_VIDEOFILE_INFO. The handler fills the name, size,
     * date and path after this method returns, on the same main thread.
     */
    private void openVideoFileInfo()
    {
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.MyAlertDialog).show();
        
        // The name view comes from AppUtils.inflateDialogView with the info layout. The remaining
        // views are then looked up in the same dialog window.
        this.mFileNameTextView = ((TextView) AppUtils.inflateDialogView(
                dialog, R.layout.transcode_activity_video_info, true, 
                R.id.video_info_popup_file_name_text_view_id));
        this.mFileSizeTextView = ((TextView) dialog.getWindow().findViewById(
                R.id.video_info_popup_file_size_text_view_id));
        this.mReduceRateTextView = ((TextView) dialog.getWindow().findViewById(
                R.id.video_info_popup_reduce_rate_text_view_id));
        this.mResolutionTextView = ((TextView) dialog.getWindow().findViewById(
                R.id.video_info_popup_resolution_text_view_id));
        this.mFramerateTextView = ((TextView) dialog.getWindow().findViewById(
                R.id.video_info_popup_framerate_text_view_id));
        this.mDurationTextView = ((TextView) dialog.getWindow().findViewById(
                R.id.video_info_popup_duration_text_view_id));
        
        this.mBpsTextView = ((TextView) dialog.getWindow().findViewById(R.id.video_info_popup_bps_text_view_id));
        
        this.mFileDateTextView = ((TextView) dialog.getWindow().findViewById(
                R.id.video_info_popup_file_date_text_view_id));
        this.mFilePathTextView = ((TextView) dialog.getWindow().findViewById(
                R.id.video_info_popup_file_path_text_view_id));
        
        this.mReduceRateTextView.setVisibility(View.GONE);
        this.mResolutionTextView.setVisibility(View.GONE);
        this.mFramerateTextView.setVisibility(View.GONE);
        this.mDurationTextView.setVisibility(View.GONE);
        this.mBpsTextView.setVisibility(View.GONE);
        
        this.mMessageHandler.sendEmptyMessage(MSG_ABOUT_OPEN_VIDEOFILE_INFO);
    }
}
