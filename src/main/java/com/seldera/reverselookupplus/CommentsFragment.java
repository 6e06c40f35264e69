/*
 * Shows the comments page for one phone number in a WebView on a pager page, and lets the user
 * post a new comment. newInstance stores the number in the fragment arguments, and onCreateView
 * reads it back, applies the app's chosen theme and wires up the comment input. loadComments
 * builds the page URL and runs once, from onViewCreated or from setUserVisibleHint, whichever
 * first finds the page visible with its view present; commentsLoaded records that it has run.
 * Focusing the input animates views found through the activity to show a name field and OK/Cancel
 * buttons. OK sends the comment as a query string to the comments page and loads the reply into
 * the same WebView.
 */
package com.seldera.reverselookupplus;

import android.content.Context;
import android.content.res.Resources.Theme;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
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

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class CommentsFragment extends Fragment {
    /**
     * Filled from the fragment arguments in onCreateView and used both for loading the comments
     * and for posting a new one.
     */
    public String phoneNumber;
    public static String sharedText = "";
    int themeResId = R.style.MyTheme;
    /**
     * Replaced in onCreateView by the application's theme mode; a value above 50 selects the light
     * variant in both the page URL and the post data.
     */
    int themeBrightness = 1;
    String themeColor;
    /**
     * Rebuilt from scratch by loadComments, with theme parameters appended by applyThemeColor.
     */
    String commentsUrl = "";
    /**
     * Set once the comments have been requested, so that later visibility changes do not reload
     * the page.
     */
    boolean commentsLoaded = false;
    String pendingText = "";

    public static CommentsFragment newInstance(String inputPhoneNumber) {
        CommentsFragment newFragment = new CommentsFragment();
        // The number is kept in the arguments, so each instance keeps its own, also when recreated
        Bundle args = new Bundle();
        args.putString("phoneNumber", inputPhoneNumber);
        newFragment.setArguments(args);
        return newFragment;
    }

    /**
     * Resolves colorPrimary from the activity's current theme and keeps its low 24 bits as six hex
     * digits with no '#'. For example 0xFF3F51B5 gives "3F51B5", and 0xFF0000AB gives "0000AB"
     * because of the zero padding. The result goes into themeColor for the OK handler, and the
     * light flag and colour are appended to commentsUrl. The method therefore expects commentsUrl
     * to already hold a query string.
     */
    void applyThemeColor() {
        TypedValue typedValue = new TypedValue();
        Theme theme = getActivity().getTheme();
        theme.resolveAttribute(R.attr.colorPrimary, typedValue, true);
        int color = typedValue.data;
        String colorStr = String.format("#%06X", 0xFFFFFF & color);
        themeColor = colorStr;
        themeColor = themeColor.replaceAll("#", "");
        if (themeBrightness > 50) commentsUrl += "&theme=light";
        commentsUrl += "&themeColor=" + themeColor;
    }

    public void loadComments() {
        final WebView webView = (WebView) getView().findViewById(R.id.webcomments);
        // Reassigning the URL discards whatever the earlier applyThemeColor call in onCreateView
        // appended, so the theme parameters appear only once. Uri.encode escapes characters such
        // as '+' in the number, which becomes %2B.
        commentsUrl = "https://appmaker.example/rl_comments.asp?p=" + Uri.encode(phoneNumber);
        applyThemeColor();
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // The custom client keeps page navigation inside this WebView and drives the activity's
        // indeterminate progress indicator while a page loads.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                // getActivity() returns null once the fragment is detached, and a page can still
                // finish after that, so any failure here is swallowed.
                try {
                    getActivity().setProgressBarIndeterminateVisibility(true);
                } catch (Exception ex) {
                }
            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                try {
                    getActivity().setProgressBarIndeterminateVisibility(false);
                } catch (Exception ex) {
                }
            }
        });
        Log.v("Missed Calls", "Loading comments");
        webView.loadUrl(commentsUrl);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Comments are loaded lazily the first time the page becomes visible; before its view
        // exists, onViewCreated loads them
        if (isVisibleToUser && commentsLoaded == false && getView() != null) {
            loadComments();
            commentsLoaded = true;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The user-visible hint defaults to true, so a fragment that is never given a hint by a
        // pager loads its comments as soon as its view exists.
        if (getUserVisibleHint() && commentsLoaded == false) {
            loadComments();
            commentsLoaded = true;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // getArguments() is non-null only when the fragment was created through newInstance or
        // recreated from such arguments.
        phoneNumber = getArguments().getString("phoneNumber");
        myApp MA = (myApp) getActivity().getApplication();
        themeResId = MA.getThemeStyle();
        themeBrightness = MA.getThemeMode();
        // The theme must be set before inflating, so that the inflated views and the colorPrimary
        // lookup in applyThemeColor use the user's chosen style.
        getActivity().setTheme(themeResId);
        super.onCreateView(inflater, container, savedInstanceState);
        final View rootView = inflater.inflate(R.layout.frag_comments,
                container, false);
        // Called here so that themeColor is ready for the OK handler even before the comments are
        // loaded.
        applyThemeColor();
        final WebView webView = (WebView) rootView.findViewById(R.id.webcomments);
        final EditText eText = (EditText) rootView.findViewById(R.id.commentInput);
        // Only gaining focus does anything. The Cancel and OK handlers restore the layout
        // themselves and clear focus, so the next tap on the input triggers this code again.
        eText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                final LinearLayout infoWrapper = (LinearLayout) getActivity().findViewById(R.id.infoWrapper);
                final LinearLayout pagerContainer = (LinearLayout) getActivity().findViewById(R.id.pagerContainer);
                final EditText eName = (EditText) getActivity().findViewById(R.id.commentInputName);
                final EditText commentInput = (EditText) getActivity().findViewById(R.id.commentInput);
                final TextView tosLink = (TextView) getActivity().findViewById(R.id.tosLink);
                final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The panel height is read when focus is gained and captured by both click
                // handlers, so the reverse slide moves by the same distance.
                final int h = infoWrapper.getHeight();
                if (hasFocus) {
                    // Slide the info panel away and show the comment form
                    AnimationSet s = new AnimationSet(true);
                    ScaleAnimation a1 = new ScaleAnimation(1.0f, 1.0f, 1.0f, 0.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.0f);
                    a1.setStartOffset(0);
                    a1.setDuration(500);
                    a1.setFillAfter(false);
                    s.addAnimation(a1);
                    // a2 moves the info panel up by its own height, and a3 starts the pager h
                    // below its position and brings it back, both over 500 ms. With h = 300 px the
                    // panel goes from 0 to -300 and the pager from +300 to 0. The scale animation
                    // added to set s is never started.
                    TranslateAnimation a2 = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0, TranslateAnimation.ABSOLUTE, h * -1);
                    a2.setStartOffset(0);
                    a2.setDuration(500);
                    a2.setFillAfter(false);
                    a2.setZAdjustment(Animation.ZORDER_TOP);
                    TranslateAnimation a3 = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, h, TranslateAnimation.ABSOLUTE, 0);
                    a3.setStartOffset(0);
                    a3.setDuration(500);
                    a3.setFillAfter(true);
                    a3.setZAdjustment(Animation.ZORDER_TOP);
                    pagerContainer.startAnimation(a3);
                    infoWrapper.startAnimation(a2);
                    // The 500 ms delay matches the animation duration, so the panel leaves the
                    // layout only after its slide has played. The Handler posts to the thread that
                    // created it, which here is the UI thread running the focus callback.
                    new android.os.Handler().postDelayed(new Runnable() {
                        public void run() {
                            infoWrapper.setVisibility(View.GONE);
                        }
                    }, 500);
                    pagerContainer.setFocusable(true);
                    final Button cancelCommentButton = (Button) getActivity().findViewById(R.id.cancelCommentButton);
                    cancelCommentButton.setVisibility(Button.VISIBLE);
                    cancelCommentButton.setEnabled(true);
                    cancelCommentButton.setFocusable(true);
                    eName.setVisibility(EditText.VISIBLE);
                    eName.setEnabled(true);
                    eName.setFocusable(true);
                    tosLink.setVisibility(TextView.VISIBLE);
                    // setOnClickListener replaces any listener bound on an earlier focus, so each
                    // focus rebinds the buttons with the current h.
                    cancelCommentButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The panel is made visible before animating, so that both it and the
                            // pager can be seen sliding from -h back to 0. fillAfter keeps them at
                            // their end position.
                            infoWrapper.setVisibility(View.VISIBLE);
                            AnimationSet s = new AnimationSet(true);
                            ScaleAnimation a1 = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                            a1.setStartOffset(0);
                            a1.setDuration(500);
                            a1.setFillAfter(true);
                            s.addAnimation(a1);
                            TranslateAnimation a2 = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, h * -1, TranslateAnimation.ABSOLUTE, 0.0f);
                            a2.setStartOffset(0);
                            a2.setDuration(500);
                            a2.setFillAfter(true);
                            a2.setZAdjustment(Animation.ZORDER_TOP);
                            pagerContainer.startAnimation(a2);
                            infoWrapper.startAnimation(a2);
                            Button cancelCommentButton = (Button) getActivity().findViewById(R.id.cancelCommentButton);
                            cancelCommentButton.setVisibility(Button.GONE);
                            Button okCommentButton = (Button) getActivity().findViewById(R.id.okCommentButton);
                            okCommentButton.setVisibility(Button.GONE);
                            eName.setVisibility(EditText.GONE);
                            tosLink.setVisibility(TextView.GONE);
                            // Hiding the keyboard and clearing focus puts the input back into its
                            // idle state.
                            imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                            eText.clearFocus();
                        }
                    });
                    Button okCommentButton = (Button) getActivity().findViewById(R.id.okCommentButton);
                    okCommentButton.setVisibility(Button.VISIBLE);
                    okCommentButton.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                            String commentText = eText.getText().toString().trim();
                            // Each space becomes &nbsp; and each CR or LF becomes <br>. For
                            // example "a b\r\nc" becomes "a&nbsp;b<br><br>c", which is then
                            // URL-encoded below.
                            commentText = commentText.replace("<script", "").replace(" ", "&nbsp;").replaceAll("\\r", "<br>").replaceAll("\\n", "<br>");
                            String userID = eName.getText().toString().trim();
                            String commentsPostUrl = "";
                            // The comment is sent as a GET query string. Each value is URL-encoded
                            // as UTF-8, and the same theme flag and colour as the page load are
                            // added so that the reply is styled to match.
                            String postData = "mode=submitComment&phone=";
                            try {
                                postData += URLEncoder.encode(phoneNumber, "UTF-8");
                                postData += "&userID=" + URLEncoder.encode(userID, "UTF-8") + "&comment=" + URLEncoder.encode(commentText, "UTF-8");
                                if (themeBrightness > 50) postData += "&theme=light";
                                postData += "&themeColor=" + themeColor;
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                            commentsPostUrl = "https://www.appmaker.example/rl_comments.asp?" + postData;
                            // Loading the submit URL replaces the displayed comment list with the
                            // server's response.
                            webView.loadUrl(commentsPostUrl);
                            // The input is cleared, and the same restore sequence as Cancel
                            // follows.
                            eText.clearFocus();
                            eText.setText("");
                            infoWrapper.setVisibility(View.VISIBLE);
                            AnimationSet s = new AnimationSet(true);
                            ScaleAnimation a1 = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                            a1.setStartOffset(0);
                            a1.setDuration(500);
                            a1.setFillAfter(true);
                            s.addAnimation(a1);
                            TranslateAnimation a2 = new TranslateAnimation(TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, 0.0f, TranslateAnimation.ABSOLUTE, h * -1, TranslateAnimation.ABSOLUTE, 0.0f);
                            a2.setStartOffset(0);
                            a2.setDuration(500);
                            a2.setFillAfter(true);
                            a2.setZAdjustment(Animation.ZORDER_TOP);
                            pagerContainer.startAnimation(a2);
                            infoWrapper.startAnimation(a2);
                            Button cancelCommentButton = (Button) getActivity().findViewById(R.id.cancelCommentButton);
                            cancelCommentButton.setVisibility(Button.GONE);
                            Button okCommentButton = (Button) getActivity().findViewById(R.id.okCommentButton);
                            okCommentButton.setVisibility(Button.GONE);
                            eName.setVisibility(EditText.GONE);
                            tosLink.setVisibility(TextView.GONE);
                            imm.hideSoftInputFromWindow(commentInput.getWindowToken(), 0);
                        }
                    });
                }
            }
        });
        return rootView;
    }
}
