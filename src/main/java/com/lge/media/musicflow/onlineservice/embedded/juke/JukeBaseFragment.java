/*
 * Shared base for Juke list screens: it holds the page data and paging flags, and hands server
 * replies to the main thread. Server callbacks arrive in onError and onComplete. Token failures
 * (HTTP 401 or an AUTH_ERROR reply) start a token refresh with this fragment as listener. Other
 * failures post MSG_API_CALL_FAIL through mHandler, and ResultHandler passes it to handleResult.
 * Subclasses create mHandler, override requestServer to send their call, and override handleResult
 * to update the screen; onCreate must run before getItemCount, since it creates mDataList.
 */
package com.lge.media.musicflow.onlineservice.embedded.juke;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lge.media.musicflow.R;
import com.lge.media.musicflow.onlineservice.embedded.EmbeddedBaseFragment;
import com.lge.media.musicflow.onlineservice.embedded.juke.common.JukeAccountManager;
import com.lge.media.musicflow.onlineservice.embedded.juke.item.JukeItem;
import com.lge.media.musicflow.onlineservice.embedded.juke.popup.JukeAccountPopup;
import com.lge.media.musicflow.onlineservice.embedded.juke.process.JukeTokenProcess;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public abstract class JukeBaseFragment<DATA extends JukeItem> extends EmbeddedBaseFragment {
	protected static final int MSG_API_CALL_SUCCESS = 1;
	protected static final int MSG_API_CALL_FAIL = 2;
	
    protected ArrayList<DATA> mDataList;
	public JukeTokenProcess mTokenProcess;
    protected ResultHandler mHandler; 
    protected String mFragmentTitle;
    protected String mNoDataString;
    protected boolean isDataLoading = false;
    protected boolean isLastPage = true;
    protected int mCurPageIndex = 0;
	protected boolean isOnCreateViewCalled = false;
	// set while the token is being refreshed so the progress bar is not shown again
	protected boolean isOnTokenError = false;

	/**
	 * Holds the fragment only weakly, so a queued message does not keep a closed fragment alive;
	 * once the fragment is collected, the message is dropped and handleResult is not called.
	 */
	public static class ResultHandler extends Handler {
        private final WeakReference<JukeBaseFragment> mFragmentRef;
        
        public ResultHandler(JukeBaseFragment fragment) {
            mFragmentRef = new WeakReference<JukeBaseFragment>(fragment);
        }
        
        @Override
        public void handleMessage(Message msg){
        	JukeBaseFragment fragment = mFragmentRef.get();
            if(fragment != null) {
            	fragment.handleResult(msg);
            }
        }
    }
    
    /**
     * Empty hooks for subclasses; after a successful token refresh for a premium user the base
     * class calls requestServer again, so it must send whatever request is current.
     */
    protected void requestServer() {}
    protected void requestNextPage() {}
    protected void handleResult(Message msg) {}
    
    public int getItemCount() {
    	return mDataList.size();
    }
    
    protected String getTitle() {
        return mFragmentTitle;
    }

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDataList = new ArrayList<DATA>();
        mNoDataString = getString(R.string.juke_no_data);
		mTokenProcess = JukeTokenProcess.getInstance(getActivity());
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		isOnCreateViewCalled = true;
		return rootView;
	}
	
    @Override
    public void onResume() {
        super.onResume();
    	getActionBar().setTitle(getTitle());    
    }
    
    /**
     * While a token refresh is pending, requests to show the progress bar are ignored, but hiding
     * it always goes through.
     */
    @Override
    protected synchronized void setProgressBarVisibility(boolean isVisible) {
    	if(isVisible && isOnTokenError) return;
    	super.setProgressBarVisibility(isVisible);
    }
    
    protected void setEmptyView(String message){
    	mEmptyTextView.setText(message);
    	setEmptyView();
    }
    
    /**
     * Needs mHandler to be set by the subclass first; the message text travels in msg.obj.
     */
    protected void sendMessageToHandler(String errMsgStr) {
		Message message = mHandler.obtainMessage();
		message.what = MSG_API_CALL_FAIL;
		message.obj = errMsgStr;
		mHandler.sendMessage(message); 
    }
	
    @Override
    public void onError(int errorCode) {
		 // A 401 starts a token refresh instead of reporting an error; the refresh result comes
		 // back through onComplete as one of the status strings.
		 if(errorCode == org.springframework.http.HttpStatus.UNAUTHORIZED.value()) {
	    	isOnTokenError = true;
	    	mTokenProcess.registerListener(this);
	    	mTokenProcess.refreshTokenProcess();
	     } else {
	    	sendMessageToHandler(isAdded() ? this.getString(R.string.juke_msg_exception) : null);
	     }
    }
    
    @Override
    public void onComplete(String response) {
    	// Status strings from the token process share this callback with normal responses and are
    	// matched first; any other text is treated as data and only clears the token-error flag.
    	if("AUTH_ERROR".equals(response)) {
     		isOnTokenError = true;
            mTokenProcess.registerListener(this);
            mTokenProcess.refreshTokenProcess();
            
    	} else if(response.equals("TOKEN_PROCESS_SUCCEED")) {
    		// Non-premium users get the subscription dialog and the request is not repeated;
    		// premium users re-send the subclass's current request.
    		if(!JukeAccountManager.getInstance().isPremiumUser()) { 
    			isOnTokenError = false;
    			JukeAccountPopup.getInstance().showSubscriptionDialog(getActivity());
    		} else {
        		requestServer();
    		}

    	} else if(response.equals("TOKEN_PROCESS_FAIL") ||
                "REQUEST_EXCEPTION".equals(response) ||
                "REQUEST_FAIL".equals(response)){
    		isOnTokenError = false;
    		// getString throws once the fragment is detached; the text itself is not read.
    		sendMessageToHandler(isAdded() ? this.getString(R.string.juke_msg_exception) : null);
    	} else {
    		isOnTokenError = false;
    	}
    }
    

    /**
     * True for the five status strings handled in onComplete, so subclasses can call
     * super.onComplete and then skip parsing these as data.
     */
    public static boolean isJukeError(String response) {
        return "AUTH_ERROR".equals(response) ||
                 "TOKEN_PROCESS_SUCCEED".equals(response) ||
                 "TOKEN_PROCESS_FAIL".equals(response) ||
                "REQUEST_EXCEPTION".equals(response) ||
                "REQUEST_FAIL".equals(response);
    }
}
