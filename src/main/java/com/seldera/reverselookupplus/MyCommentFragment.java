/*
 * Shows user comments about a phone number in a WebView and lets the user post a new comment from
 * the same screen. newInstance puts the number in the fragment arguments, and onCreateView reads
 * it, applies the application's theme, works out the theme colour and wires the comment box. The
 * page loads once: setUserVisibleHint or onViewCreated, whichever first sees the fragment both
 * visible and with a view, calls loadWebData and sets _isDataLoaded. Focusing the comment box
 * slides the info panel away and shows the name field and buttons; OK submits the comment by
 * loading a query URL in the same WebView, and then the panel comes back.
 */
package com.seldera.reverselookupplus;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.apache.http.util.ByteArrayBuffer;

public class MyCommentFragment extends Fragment {
	
	/**
	 * Defaults that stay in use until onCreateView replaces them with the application's theme
	 * style and mode.
	 */
	int themeChoice = R.style.MyTheme;
	int themeInt = 1;
	public String phoneNum;
	/**
	 * Static, so every instance and thread that calls downloadPage shares and overwrites this last
	 * downloaded body.
	 */
	public static String myString = "";
	String myurl = "";
	boolean _isDataLoaded = false;
	String submitResponse = "";
	String hexColor;
	
	public MyCommentFragment() {
		
	}
	
	public void updateUI() {
		
		
	}
	/**
	 * Fetches the whole body of siteURL, storing it in myString and returning it; any failure
	 * yields an empty string.
	 */
	static String downloadPage(String siteURL) {
		
		try {
		    URL myURL = new URL(siteURL);
		    
		    String userAgent = "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:15.0) Gecko/20120427 Firefox/15.0a1";
		    // Get a connection to the URL and read it through a buffered stream.
		    URLConnection ucon = myURL.openConnection();
		    // URLs containing this substring get a different User-agent header from every other
		    // site.
		    if (siteURL.contains("brabbler")) { ucon.setRequestProperty("User-agent", "YOUR_USER_AGENT_KEY"); } else {
		        try {ucon.setRequestProperty("User-agent", userAgent);} catch (Exception e) { ucon.setRequestProperty("User-agent", userAgent); }
		    }
		    InputStream is = ucon.getInputStream();
		    BufferedInputStream bis = new BufferedInputStream(is);
		    ByteArrayBuffer baf = new ByteArrayBuffer(50);

		    int current = 0;
		    // Reads one byte at a time into a buffer that starts at 50 bytes and grows as needed;
		    // the bytes are then decoded with the platform default charset.
		    while ((current = bis.read()) != -1) {
		       baf.append((byte)current);
		    }
		    bis.close();
		    myString = new String(baf.toByteArray());

		} catch (Exception e) {
			e.printStackTrace();
			// Resetting here means a failed call never returns the previous page left in the
			// shared static.
			myString="";
		}
	    
		return myString;
	}	
	
    /**
     * Keeps the number in the arguments bundle rather than a field, so onCreateView can read it
     * back with getArguments.
     */
    public static MyCommentFragment newInstance(String phoneNum) {    	
        MyCommentFragment frag = new MyCommentFragment();

        Bundle args = new Bundle();
        args.putString("phoneNum", phoneNum);
        frag.setArguments(args);

        return frag;
    }
    
    // Appends the current theme's parameters to the comments URL.
    void tweakTheme() {
    	
		// Resolves colorPrimary from the activity theme, so this must run after onCreateView has
		// called setTheme. It also sets hexColor, which the OK handler appends to the submit URL.
		TypedValue typedValue = new TypedValue();
		getActivity().getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
		int cp = typedValue.data;

		// The mask drops the alpha byte: for cp 0xFF3F51B5 this gives "#3F51B5", then "3F51B5"
		// once the hash is removed.
		hexColor = String.format("#%06X",  0xffffff & cp);
		hexColor = hexColor.replaceAll("#", "");
        // A theme mode above 50 asks the server for the light theme; the default of 1 adds
        // nothing.
        if (themeInt > 50) {
    		myurl += "&theme=light";
    	} else {
    		myurl += "";
    	}  	
		myurl += "&themeColor=" + hexColor;
    }
    
    public void loadWebData() {

		 // Grab comments from the net.
		 WebView myWebView = (WebView) this.getView().findViewById(R.id.webcomments);
		 // Rebuilds the URL from scratch, so the text appended by the earlier tweakTheme call in
		 // onCreateView is discarded before tweakTheme appends the theme parameters again.
		 myurl = "https://www.commentsite.example/rl_comments.asp?p=" + Uri.encode(phoneNum);
		 tweakTheme();
		 myWebView.getSettings().setJavaScriptEnabled(true);
		 myWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
	  
		 myWebView.setWebViewClient(new WebViewClient() {
			 
			 @Override
			 public void onPageStarted(WebView view, String url, Bitmap favicon) {
				 // Show the progress indicator while the page is loading
				 try {
					 // getActivity() returns null once the fragment is detached, so the exception
					 // is caught and the page carries on loading without the indicator.
					 getActivity().setProgressBarIndeterminateVisibility(true);
				 } catch (Exception e) {
					 
				 }
	         }

			public void onPageFinished(WebView webview, String url) {
				super.onPageFinished(webview, url);
				try {
					 getActivity().setProgressBarIndeterminateVisibility(false);
				} catch (Exception e) {
					 
				}
			}					
		 });
		 Log.v("Missed Calls", "Loading comments");

		 // Relies on getView() being non-null, which both callers check or guarantee before
		 // calling this method.
		 myWebView.loadUrl(myurl);	    	
    }
    
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
      	
    	
         // Before the view exists, onViewCreated loads the page
         if (isVisibleToUser && !_isDataLoaded && getView() != null) {
             // Load the actual page here
        	loadWebData();
             // The flag stops every later visibility change, such as paging back to this tab, from
             // reloading the comments.
             _isDataLoaded = true;
         }
    }	    

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Covers the case where the fragment became visible before its view existed, which
        // setUserVisibleHint could not handle.
        if (getUserVisibleHint() && !_isDataLoaded) {
            loadWebData();
            _isDataLoaded = true;
        }
    }


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		
		phoneNum = getArguments().getString("phoneNum");
		myApp ma = (myApp)getActivity().getApplication();
		themeChoice = ma.getThemeStyle();
		themeInt = ma.getThemeMode();

		// Must come before inflation and tweakTheme so that both resolve attributes from the
		// chosen style.
		getActivity().setTheme(themeChoice);		

		super.onCreateView(inflater, container, savedInstanceState);
		
		final View rootView = inflater.inflate(R.layout.frag_comments, container, false);

		// Called here mainly to set hexColor early; the URL text it appends is overwritten when
		// loadWebData runs.
		tweakTheme();

		final WebView myWebView = (WebView) rootView.findViewById(R.id.webcomments);
		final EditText commentBox = (EditText)rootView.findViewById(R.id.commentInput);
		commentBox.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, final boolean hasFocus) {
				final LinearLayout layout = (LinearLayout)getActivity().findViewById(R.id.infoWrapper);
				final LinearLayout pager = (LinearLayout)getActivity().findViewById(R.id.pagerContainer);
				final EditText userName = (EditText)getActivity().findViewById(R.id.commentInputName);
				final EditText comment = (EditText)getActivity().findViewById(R.id.commentInput);
				final TextView tos = (TextView)getActivity().findViewById(R.id.tosLink);
				final InputMethodManager mgr = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

				
				// The panel's current height sets how far the panel and the pager move, both on
				// the way out and on the way back.
				int layoutSize = layout.getHeight();
				if(hasFocus) {
					AnimationSet as = new AnimationSet(true);
				    ScaleAnimation sa = new ScaleAnimation(1, 1, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.0f);
				    sa.setStartOffset(0);
				    sa.setDuration(500);
				    sa.setFillAfter(false);
				    as.addAnimation(sa);
				    
				    // Moves the info panel up by its own height while the pager slides from that
				    // offset back to zero, so the pager follows the panel upward.
				    TranslateAnimation at = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
							Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, layoutSize * -1);
				    at.setStartOffset(0);
				    at.setDuration(500);
				    at.setFillAfter(false);
				    at.setZAdjustment(TranslateAnimation.ZORDER_TOP);

				    TranslateAnimation at2 = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
							Animation.ABSOLUTE, layoutSize, Animation.ABSOLUTE, 0.0f);
				    at2.setStartOffset(0);
				    at2.setDuration(500);
				    at2.setFillAfter(true);
				    at2.setZAdjustment(TranslateAnimation.ZORDER_TOP);
				    
				    pager.startAnimation(at2);
				    layout.startAnimation(at);
				    // Hides the panel after the same 500 ms the slide takes, so it collapses only
				    // once the animation has finished.
				    Handler handler = new Handler();
			        handler.postDelayed(new Runnable() {

			            @Override
			            public void run() {
			                layout.setVisibility(LinearLayout.GONE);
			            }
			        }, 500);
			        
			        pager.setFocusable(true);
			        final Button cancelButton = (Button)getActivity().findViewById(R.id.cancelCommentButton);
			        cancelButton.setVisibility(Button.VISIBLE);
			        cancelButton.setEnabled(true);
			        cancelButton.setFocusable(true);
			        userName.setVisibility(EditText.VISIBLE);
			        userName.setEnabled(true);
			        userName.setFocusable(true);

			        tos.setVisibility(View.VISIBLE);
				    cancelButton.setOnClickListener(new Button.OnClickListener()
				    {
				    	public void onClick(View v)
				    	{
					        // Makes the panel visible first, then both views slide down from minus
					        // its height to their resting place.
					        layout.setVisibility(LinearLayout.VISIBLE);

						    AnimationSet as = new AnimationSet(true);
						    ScaleAnimation sa = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						    sa.setStartOffset(0);
						    sa.setDuration(500);
						    sa.setFillAfter(true);
						    as.addAnimation(sa);
						    TranslateAnimation at = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
								    Animation.ABSOLUTE, layoutSize * -1, Animation.ABSOLUTE, 0.0f);
						    at.setStartOffset(0);
						    at.setDuration(500);
						    at.setFillAfter(true);
						    at.setZAdjustment(TranslateAnimation.ZORDER_TOP);				    
						    pager.startAnimation(at);
						    layout.startAnimation(at);

						    Button cancelButton = (Button)getActivity().findViewById(R.id.cancelCommentButton);
						    cancelButton.setVisibility(Button.GONE);
						    Button okButton = (Button)getActivity().findViewById(R.id.okCommentButton);
						    okButton.setVisibility(Button.GONE);
						    
						    userName.setVisibility(EditText.GONE);
						    tos.setVisibility(View.GONE);

				        	// Hides the keyboard and drops focus so that tapping the comment box
				        	// again re-runs the expand step.
				        	mgr.hideSoftInputFromWindow(comment.getWindowToken(), 0);
				        	commentBox.clearFocus();				        	
							
				    	}
				    });
			        Button okButton = (Button)getActivity().findViewById(R.id.okCommentButton);
			        okButton.setVisibility(Button.VISIBLE);
					okButton.setOnClickListener(new Button.OnClickListener()
					{
					    public void onClick(View v)
					    {
					        mgr.hideSoftInputFromWindow(comment.getWindowToken(), 0);

							// Trims the text, removes the literal "<script", turns each space into
							// &nbsp; and each CR or LF into <br>. For example "a b\r\nc" becomes
							// "a&nbsp;b<br><br>c" before URL encoding.
							String myComment = commentBox.getText().toString().trim().replace("<script", "").replace(" ", "&nbsp;");
							myComment = myComment.replaceAll("\\r", "<br>").replaceAll("\\n", "<br>");
							String username = userName.getText().toString().trim();
							
							String myData="";
							try {
								
								myData = "mode=submitComment&phone=";
								// UTF-8 is always supported, so this catch does not fire in
								// practice.
								myData += URLEncoder.encode(phoneNum, "UTF-8");
								myData += "&userID=" + URLEncoder.encode(username, "UTF-8") +
										"&comment=" + URLEncoder.encode(myComment, "UTF-8");
								if (themeInt > 50) {
									myData += "&theme=light";
								}  	
								// hexColor holds only hex digits, so it needs no encoding.
								myData += "&themeColor=" + hexColor;

							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
							}
							// The comment is sent as a GET query, and the server's response page
							// replaces the comment list in the WebView.
							String submitURL = "https://www.commentsite.example/rl_comments.asp?" + myData;
					        
					        myWebView.loadUrl(submitURL);
					        
							commentBox.clearFocus();
					        
							// The box is emptied after its focus is cleared so that the next
							// comment starts blank.
							commentBox.setText("");
					        // Restores the panel the same way Cancel does: it slides back into
					        // place and the name field, buttons and terms link are hidden.
					        layout.setVisibility(LinearLayout.VISIBLE);

						    AnimationSet as = new AnimationSet(true);
						    ScaleAnimation sa = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
						    sa.setStartOffset(0);
						    sa.setDuration(500);
						    sa.setFillAfter(true);
						    as.addAnimation(sa);
						    TranslateAnimation at = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
								    Animation.ABSOLUTE, layoutSize * -1, Animation.ABSOLUTE, 0.0f);
						    at.setStartOffset(0);
						    at.setDuration(500);
						    at.setFillAfter(true);
						    at.setZAdjustment(TranslateAnimation.ZORDER_TOP);				    
						    pager.startAnimation(at);
						    layout.startAnimation(at);

						    Button cancelButton = (Button)getActivity().findViewById(R.id.cancelCommentButton);
						    cancelButton.setVisibility(Button.GONE);
						    Button okButton = (Button)getActivity().findViewById(R.id.okCommentButton);
						    okButton.setVisibility(Button.GONE);
						    
						    userName.setVisibility(EditText.GONE);
						    tos.setVisibility(View.GONE);
							mgr.hideSoftInputFromWindow(comment.getWindowToken(), 0);

					    }
					});
				}
			}
		});
		
		return rootView;
	}
    
}
