/*
 * Shows a rotating advertisement banner drawn over a TextView. SetUserID starts a thread that
 * waits for onMeasure to set needBmpHeight, then builds a request URL from the user id, banner
 * size, hashed device identifier and adVersion, and passes it to performRequest. performRequest
 * replays today's cached XML or fetches it over HTTP, and both paths end in THandler on the
 * handler's thread. There ReadXML fills the per-ad parallel arrays, starts image downloads and
 * caches the XML, and a Timer then posts a message every five seconds that spins the view and
 * moves to the next ad. onDraw paints the current ad and onClick opens its download link, detail
 * dialog or hit URL.
 */
package com.obmedor.adtutu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.client.ResponseHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class TutuAdView extends TextView implements View.OnClickListener 
{
	/**
	 * Margin in pixels, used both to inset the attribution text from the right edge and to widen
	 * the tap zone of the download icon in onClick.
	 */
	final int OFFSET = 10; 

	/**
	 * Parallel arrays indexed by ad number, allocated by initView to the count of AdInfo elements;
	 * adTitle[i] holds the rotation of title strings for ad i and curKey[i] selects the one shown.
	 */
	private String [] adUrl, downUrl, adShowTag, adDetail;
	private String [][] adTitle;
	private String [] adShowMode;
	private Paint paint, axisPaint;
	private Bitmap[] adBitmap, adBigBitmap;
	/**
	 * curAd is -1 after ads are allocated and before goNext picks one, and onDraw draws nothing
	 * while it is -1; the text coordinates stay -1 until SetTextSize or onDraw computes them.
	 */
	private int curAd, xText, yText, xTextTag, yTextTag;
	private int [] curKey;
	private Timer timer;
	private AlertDialog dlgADTip;
	
	private static String adVersion = "/V/5";
	private static String TuURL = "http://adserver.example/index/softer/sdk";

	/**
	 * btnRect is where the download icon is drawn and its left edge decides what a tap does;
	 * tag1Rect holds the attribution text bounds and tag2Rect the bottom-right area for tagBitmap.
	 */
	private Rect btnRect, tag1Rect, tag2Rect;
	private String userID;
	/**
	 * A null id or one shorter than 6 characters is replaced by a fixed default. A second call
	 * cancels the old Timer and makes a new one, because a cancelled java.util.Timer cannot
	 * schedule further tasks.
	 */
	public void SetUserID(String dstID)
	{
		// 如果用户没有设置userID，默认使用一个
		if (dstID == null || dstID.length() < 6)
		{
			userID = new String("YOUR_DEFAULT_SID");
		}else{
			userID = new String(dstID);
		}
		if (timer == null)
		{
			timer = new Timer();
		}else{
			timer.cancel();
			timer = new Timer();
		}
		// A Handler made with the no-argument constructor binds to the Looper of the calling
		// thread, so THandler runs on whichever thread called SetUserID.
		if (handler == null)
		{
			handler = new THandler();
		}
		
		Thread thread = new Thread()
		{
			public void run() 
			{
				// 根据屏幕尺寸确定请求图片大小
				int[] basePx = {240, 320, 480, 640, 800};
				
				// 需要显示该广告，必须先获取需要图片的尺寸
				do
				{
					try {
						sleep(500);
					} catch (InterruptedException e) {}
				} while (needBmpHeight == 0);
				
				if (userID != null)
				{
					String TuURLAdvReq = TuURL + "/getAdv/sid/";
					TuURLAdvReq += userID;
					TuURLAdvReq += "/w/";
					// Maps the height bucket to the matching width: 60 gives index 0 (240), 70
					// gives 1 (320), and 100 gives 4 (800).
					TuURLAdvReq += String.valueOf(basePx[needBmpHeight/10-6]);
					TuURLAdvReq += "/h/";
					TuURLAdvReq += String.valueOf(needBmpHeight);

					TelephonyManager mTelephonyMgr;
					mTelephonyMgr = (TelephonyManager)getContext().getSystemService(Context.TELEPHONY_SERVICE); 
					TuURLAdvReq += "/id/";
					// Falls back through SIM serial, line number and Wi-Fi MAC. A missing Wi-Fi
					// connection info gives a fixed marker, and a device with no Wi-Fi service
					// ends in "Unknown".
					String deviceID = mTelephonyMgr.getDeviceId();
					if (deviceID == null)
						deviceID = mTelephonyMgr.getSimSerialNumber();
					if (deviceID == null)
						deviceID = mTelephonyMgr.getLine1Number();
					if (deviceID == null)
					{
						WifiManager wifi = (WifiManager) getContext().getSystemService(Context.WIFI_SERVICE);
						if (wifi != null)
						{
							WifiInfo info = wifi.getConnectionInfo();
							if (info == null)
							{	
								deviceID = "Empty";
							}else{
								deviceID = info.getMacAddress();
							}
						}
					}
					if (deviceID == null)
					{
						deviceID = "Unknown";
					}
	        		try {
						// MD5 over the userID bytes followed by the deviceID bytes. Only digest
						// bytes 8 to 15 are appended, each as unpadded hex, so 0x05 adds "5" and
						// 0xAB adds "ab", and the suffix is 8 to 16 characters long.
						MessageDigest digest = MessageDigest.getInstance("MD5");
		        		byte[] input = userID.getBytes(); 
		        		digest.update(input);
		        		input = deviceID.getBytes(); 
		        		digest.update(input);
		        		byte[] messageDigest = digest.digest();

		        		StringBuffer hexString = new StringBuffer();
		        		for (int i=8; i<messageDigest.length && i<16;i++)
		        		{
		        			hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
		        		}
		                TuURLAdvReq += hexString;
					} catch (NoSuchAlgorithmException e) {
						TuURLAdvReq += "NoSuchAlgorith";
					}
					TuURLAdvReq += adVersion;
					performRequest(TuURLAdvReq, needBmpHeight);
				}					
			}
		};
		thread.start();
	}

	/**
	 * With count > 0 this reallocates every per-ad array, which drops the previous ads, and sets
	 * curAd to -1. With count 0, as the constructors call it, the arrays stay null, and onDraw
	 * returns early because adTitle is null. Paints, icons and rects are only created on the first
	 * call, when axisPaint is still null.
	 */
	private void initView(int count)
	{
		if (count > 0)
		{
			curAd = -1;

			adUrl = new String[count];
			downUrl = new String[count];
			adShowTag = new String[count];
			adDetail = new String[count];
			adBitmap = new Bitmap[count];
			adBigBitmap = new Bitmap[count];
			adTitle = new String[count][];
			adShowMode = new String[count];
			curKey = new int[count];
		}else{
			curAd = 0;
		}
		
		yText = -1;
		xText = -1;
		for (int i=0; i<count; i++)
		{
			curKey[i] = 0;
		}

		if (axisPaint == null)
		{
			yTextTag = xTextTag = -1;
			
			axisPaint = new Paint();
			axisPaint.setStrokeWidth(1);
			axisPaint.setStyle(Paint.Style.FILL);
			axisPaint.setColor(Color.YELLOW);
			
			paint = new Paint();
			paint.setTypeface(Typeface.DEFAULT_BOLD);
			paint.setAntiAlias(true);
			paint.setTextAlign(Paint.Align.LEFT);
			
			AssetManager m = getContext().getAssets();
			
			InputStream i;
			try {
				// If the decoded flag16 image is narrower than 16 px, the 32 px flag and the 48 px
				// download icon are loaded; otherwise the 32 px download icon is used with the 16
				// px flag.
				i = m.open("flag16.png");
				tagBitmap = BitmapFactory.decodeStream(i);
				i.close();
				if (tagBitmap.getWidth() < 16)
				{
					i = m.open("flag32.png");
					tagBitmap = BitmapFactory.decodeStream(i);
					i.close();
					i = m.open("down48.png");
					downBitmap = BitmapFactory.decodeStream(i);
					i.close();
				}else{
					i = m.open("down32.png");
					downBitmap = BitmapFactory.decodeStream(i);
					i.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			btnRect = new Rect();
			tag1Rect = new Rect();
			tag2Rect = new Rect();
		}
	}

	
	private THandler handler;

	

	/**
	 * Spins the view about the vertical axis through (centerX, centerY) while the camera moves
	 * back along z and returns, so the view shrinks toward mid-spin and regains full size.
	 */
	class Rotate3dAnimation extends Animation 
	{
		private final float mFromDegrees;
	    private final float mToDegrees;
	    private final float mCenterX;
	    private final float mCenterY;
	    private final float mDepthZ;
	    private Camera mCamera;
	     
	    public Rotate3dAnimation(float fromDegrees, float toDegrees,float centerX,float centerY, float depthZ) 
	    {
	        mFromDegrees = fromDegrees;
	        mToDegrees = toDegrees;
	        mCenterX = centerX;
	        mCenterY = centerY;
	        mDepthZ = depthZ;
	    }
	 
	    public void initialize(int width, int height, int parentWidth,int parentHeight) 
	    {
	        super.initialize(width, height, parentWidth, parentHeight);
	        mCamera = new Camera();
	    }
	 
	    protected void applyTransformation(float interpolatedTime, Transformation t) 
	    {
	        final float fromDegrees = mFromDegrees;
	        // Linear in the interpolated time: from 0 to -360 at time 0.25 gives -90 degrees.
	        float degrees = fromDegrees + (mToDegrees - fromDegrees) * interpolatedTime;
	 
	        final float centerX = mCenterX;
	        final float centerY = mCenterY;
	        final Camera camera = mCamera;
	 
	        final Matrix matrix = t.getMatrix();
	        if(matrix == null)
	            return;
	        
	        camera.save();
	        // Depth rises to mDepthZ/2 at the midpoint and falls back to 0 at the end; with width
	        // 480, depthZ is 96 and the peak push is 48.
	        if (interpolatedTime < 0.5f)
	        	camera.translate(0.0f, 0.0f, mDepthZ * interpolatedTime);
	        else
	        	camera.translate(0.0f, 0.0f, mDepthZ * (1.0F - interpolatedTime));
	        camera.rotateY(degrees);
	        camera.getMatrix(matrix);
	        camera.restore();
	         
	        // Moving the pivot to the origin before the camera matrix and back afterwards makes
	        // the rotation turn around the view centre instead of its top-left corner.
	        matrix.preTranslate(-centerX, -centerY);
	        matrix.postTranslate(centerX, centerY);
	    }
	}

	/**
	 * Advances curAd circularly and steps that ad's title index circularly, repeating while the ad
	 * has no bitmap and an empty current title. Each skipped ad also has its title index stepped.
	 * The cap of 10 tries ends the loop when every ad is blank. With 3 ads, curAd 2 wraps to 0.
	 * SetTextSize then lays out the new title.
	 */
	private void goNext()
	{
		int safeCount = 0;
		do
		{
			curAd++;
			if (curAd >= adUrl.length)
				curAd = 0;
			
			curKey[curAd] ++;
			if (curKey[curAd] == adTitle[curAd].length)
				curKey[curAd] = 0;
			safeCount++;
		}while(adBitmap[curAd] == null && (adTitle[curAd][curKey[curAd]].length()==0) && safeCount<10);
		
		SetTextSize();
	}
	
    /**
     * goNext runs only in onAnimationEnd, so the content switches after the one-second spin ends,
     * and setFillAfter keeps the final transform.
     */
    private void applyRotation() 
    {
        // Find the center of the view
        final float centerX = getWidth() / 2.0f;
        final float centerY = getHeight() / 2.0f;
        float zDepth = getWidth()*0.2f;
 
        Rotate3dAnimation rotation = new Rotate3dAnimation(0, -360, centerX, centerY, zDepth);
 
        rotation.setDuration(1000);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new Animation.AnimationListener(){

			public void onAnimationEnd(Animation animation) {
				goNext();
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {
			}});
        this.startAnimation(rotation);
    }


	public TutuAdView(Context context)
	{
		super(context);
		initView(0);
	}

	public TutuAdView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initView(0);
	}

	public TutuAdView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initView(0);
	}

	/**
	 * Written by onMeasure and read by the request thread; 0 means the view has not been measured
	 * yet.
	 */
	private volatile int needBmpHeight = 0;

	/**
	 * Height follows width. The exact widths 240 to 800 map to 60 to 100. Other widths are scaled
	 * from the next bucket up, and needBmpHeight takes that bucket's height. Width 400 gives
	 * (int)(400*80/480+0.5) = 67 with needBmpHeight 80. Widths above 800 keep height 100, and
	 * width 0 gives height 0 but still needBmpHeight 60.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
		int height = 100;
		switch(width)
		{
		case 240:
			height = 60;
			needBmpHeight = height;
			break;
		case 320:
			height = 70;
			needBmpHeight = height;
			break;
		case 480:
			height = 80;
			needBmpHeight = height;
			break;
		case 640:
			height = 90;
			needBmpHeight = height;
			break;
		case 800:
			height = 100;
			needBmpHeight = height;
			break;
		default:
			if (width < 240)
			{
				height = (int)(width * 60.0f / 240.0f + 0.5f);
				needBmpHeight = 60;
			}else if (width < 320)
			{
				height = (int)(width * 70.0f / 320.0f + 0.5f);
				needBmpHeight = 70;
			}else if (width < 480)
			{
				height = (int)(width * 80.0f / 480.0f + 0.5f);
				needBmpHeight = 80;
			}else if (width < 640)
			{
				height = (int)(width * 90.0f / 640.0f + 0.5f);						
				needBmpHeight = 90;
			}else if (width < 800)
			{
				height = (int)(width * 100.0f / 800.0f + 0.5f);
				needBmpHeight = 100;
			}else
				needBmpHeight = 100;
			break; 
		}
		setMeasuredDimension(width, height);
	}

	/**
	 * Needs adShowTag[curAd] non-null and both icons loaded, which holds once ReadXML has run. On
	 * the first call with a non-zero height it fixes the attribution text position and the flag
	 * rect. It then places btnRect by showtag and shrinks the title from half the height in steps
	 * of 5 until it fits centred or the size reaches 5.
	 */
	private void SetTextSize()
	{
		Rect rect = new Rect();
		int width = getWidth();
		int height = getHeight();
		if (xTextTag == -1 && height > 0)
		{
			yTextTag = height * 9 / 10;
			paint.setTextSize(getHeight() / 4);
			paint.getTextBounds("ads by examplenet", 0, "ads by examplenet".length(), tag1Rect);
			xTextTag = width - tag1Rect.width() - OFFSET;
			if(xTextTag < 0)
				xTextTag = 0;
			
			tag2Rect.left = width - tagBitmap.getWidth();
			tag2Rect.right = width;
			tag2Rect.top = height - tagBitmap.getHeight();
			tag2Rect.bottom = height;
		}
		
		if(adShowTag[curAd].equals("2"))
		{
			// Tag "2" shifts the download icon left by two thirds of the flag width and centres it
			// vertically; tag "1" puts it just above the attribution text.
			btnRect.left = width - downBitmap.getWidth() - tagBitmap.getWidth()*2/3;
			btnRect.right = width - tagBitmap.getWidth()*2/3;
			
			btnRect.bottom = height/2 + downBitmap.getHeight()/2;
			btnRect.top = btnRect.bottom - downBitmap.getHeight();
		}else if(adShowTag[curAd].equals("1"))
		{
			btnRect.left = width - downBitmap.getWidth();
			btnRect.right = width;

			btnRect.bottom = yTextTag - tag1Rect.height();
			btnRect.top = btnRect.bottom - downBitmap.getHeight();
		}else
		{
			btnRect.left = width - downBitmap.getWidth();
			btnRect.right = width;

			btnRect.bottom = height/2 + downBitmap.getHeight()/2;
			btnRect.top = btnRect.bottom - downBitmap.getHeight();
		}
		txtSize = getHeight() / 2;
		paint.setColor(this.getTextColors().getDefaultColor());
		paint.setTextSize(txtSize);
		while(true)
		{
			paint.getTextBounds(adTitle[curAd][curKey[curAd]], 0, adTitle[curAd][curKey[curAd]].length(), rect);
			
			if(adShowTag != null && adShowTag[curAd] != null && !adShowTag[curAd].equals("0"))
				yText = (rect.height() + height)/ 2 - 10;
			else
				yText = (rect.height() + height)/ 2 - 3;
			xText = (width - rect.width()) / 2;
			// Height 80 starts at size 40, then tries 35, 30 and so on while the title is at least
			// as wide as the view.
			if(xText > 0 || txtSize <= 5.0)
				break;
			txtSize -=5.0;
			paint.setTextSize(txtSize);
		}
		if(yText<0) yText=0;
	}
	
	/**
	 * The two-second fade with fill-after leaves the view fully opaque when it ends.
	 */
	void startFadeIn()
	{
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f , 1.0f );
		fadeIn.setDuration(2000);
		fadeIn.startNow();
		fadeIn.setFillAfter(true);
		fadeIn.setInterpolator(new AccelerateInterpolator());
		this.startAnimation(fadeIn);
	}
	void startFadeOut()
	{
		AlphaAnimation fadeOut = new AlphaAnimation(1.f , 0.f );
		fadeOut.setDuration(2000);
		fadeOut.startNow();
		fadeOut.setFillAfter(true);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		this.startAnimation(fadeOut);
	}
	
	/**
	 * Handles two kinds of message: one carrying the XML under "RESPONSE", and the timer's tick,
	 * which has no RESPONSE. The first message installs the listeners, lays out the text and fades
	 * in. Every later message, including each timer tick, spins the view to the next ad.
	 */
	class THandler extends Handler
	{
		boolean first = true;
		public void handleMessage(Message msg)
		{
			String response = msg.getData().getString("RESPONSE");
			if (response != null)
			{
				// A failed parse hides the view and returns before the first-message setup.
				if (ReadXML(response.getBytes(), needBmpHeight) == false)
				{
					setVisibility(View.GONE);
					return;
				}else
				{
					// Starting from 0, goNext shows ad 1 first, or ad 0 again when there is only
					// one ad.
					curAd = 0;
					goNext();
					setVisibility(View.VISIBLE);
					if (timer != null)
						timer.schedule(new TimerTask() 
						{
							public void run() 
							{
								if(curAd != -1 && adUrl.length>0)
								{
									Message message = handler.obtainMessage();
									Bundle bundle = new Bundle();
									message.setData(bundle);
									bundle.putString("FadeIn", "yes");
									handler.sendMessage(message);
								}
							}
						}, 5000, 5000);
				}
			}
			if (first == true)
			{
				setOnClickListener(TutuAdView.this);
				// Records the x of each touch and returns false so the click is still delivered;
				// onClick compares this x with btnRect.
				setOnTouchListener(new View.OnTouchListener(){
					public boolean onTouch(View v, MotionEvent event)
					{
						xTouch = event.getX();
						return false;
					}});
				SetTextSize();
				startFadeIn();
				first = false;
			}else{
				applyRotation();
			}
		}
	};
	/**
	 * xTouch holds the last touch x; txtSize holds the title size chosen by SetTextSize.
	 */
	private float xTouch = 0.0f, txtSize;
	Bitmap tagBitmap, downBitmap;

	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		
		// The debug id draws a four-colour border around the view to show its bounds.
		if (userID != null && userID.equals("YOUR_DEBUG_SID"))
		{
			axisPaint.setColor(Color.WHITE);
			int width = getWidth();
			int height = getHeight();
			canvas.drawLine(0, 0, 0, height, axisPaint);
			axisPaint.setColor(Color.RED);
			canvas.drawLine(1, height-1, width-1, height-1, axisPaint);
			axisPaint.setColor(Color.GREEN);
			canvas.drawLine(width-1, height, width-1, 0, axisPaint);
			axisPaint.setColor(Color.BLUE);
			canvas.drawLine(width-1, 0, 0, 0, axisPaint);
		}
		
		if (curAd == -1 || adTitle == null)
			return;
				
		int width = getWidth();
		int height = getHeight();

		// Computes the attribution position if SetTextSize has not yet run with a non-zero height.
		if(xTextTag == -1)
		{
			Rect rect = new Rect();
			yTextTag = height * 9 / 10;
			paint.setTextSize(getHeight() / 4);
			paint.getTextBounds("ads by examplenet", 0, "ads by examplenet".length(), rect);
			xTextTag = width - rect.width() - OFFSET;
			if(xTextTag < 0)
				xTextTag = 0;
		}
		
		if (curAd!=-1 && adBitmap!=null && adBitmap[curAd]!=null)
		{
			Rect srcRect = new Rect();
			srcRect.top = 0;
			srcRect.left = 0;
			srcRect.right = adBitmap[curAd].getWidth();
			srcRect.bottom = adBitmap[curAd].getHeight();
			Rect destRect = new Rect();
			// A bitmap narrower than the view is centred: width 480 and bitmap 300 give left
			// (180+1)/2 = 90 and right 390. A wider bitmap is squeezed to the view width, and
			// height is always stretched to the view.
			if (width > srcRect.width())
			{
				destRect.left = (width - srcRect.width() + 1)/2;
				destRect.right = destRect.left + srcRect.width();
			}else
			{
				destRect.left = 0;
				destRect.right = width;
			}
			destRect.top = 0;
			destRect.bottom = height;
			canvas.drawBitmap(adBitmap[curAd], srcRect, destRect, axisPaint);
		}
		
		Rect b = new Rect(); 
		if (adShowTag !=null && adShowTag[curAd]!=null)
		{
			if(adShowTag[curAd].equals("1"))
			{
				paint.setTextSize(this.getHeight() / 4);
				canvas.drawText("ads by examplenet", xTextTag, yTextTag, paint);
			}else if(adShowTag[curAd].equals("2"))
			{
				b.right = tagBitmap.getWidth();
				b.bottom = tagBitmap.getHeight();
				canvas.drawBitmap(tagBitmap, null, tag2Rect, axisPaint);
			}
		}
		
		if (adTitle!=null && adTitle[curAd]!=null && adTitle[curAd][curKey[curAd]]!=null)
		{
			paint.setTextSize(txtSize);
			canvas.drawText(adTitle[curAd][curKey[curAd]], xText, yText, paint);
		}
		
		// The download icon appears only for a download URL longer than 4 characters, the same
		// test onClick uses.
		if (downUrl[curAd] != null && downUrl[curAd].length() > 4)
		{
			b.right = downBitmap.getWidth();
			b.bottom = downBitmap.getHeight();
			canvas.drawBitmap(downBitmap, b, btnRect, axisPaint);
		}
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
	}
	
	/**
	 * A tap at or right of btnRect.left minus OFFSET opens the download URL; with btnRect.left 432
	 * that is x >= 422. Otherwise the first match wins: a big bitmap gives an image dialog, detail
	 * text gives a message dialog, and failing both the hit URL opens directly. The dialogs report
	 * the hit in the background and open the hit URL from their button.
	 */
	public void onClick(View v)
	{
		if (xTouch >= (btnRect.left - OFFSET) && downUrl[curAd] != null && downUrl[curAd].length() > 4)
		{
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(downUrl[curAd]));
			getContext().startActivity(intent);
		}else if(adBigBitmap != null && adBigBitmap[curAd]!=null)
		{
			// The hit report is a network request, so it runs on its own thread instead of the UI
			// thread.
			Thread thread = new Thread()
			{
				public void run() 
				{
					String strURL = TuURL + "/hitAdv/id/";
					strURL += adUrl[curAd];
					CommitURL(strURL);
				}
			};
			thread.start();
			
			ImageView imgView = new ImageView(getContext());
			imgView.setImageBitmap(adBigBitmap[curAd]);
			imgView.setLayoutParams(new TableLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
			adb.setView(imgView);
			adb.setTitle("你要查看此广告：");
			adb.setNeutralButton("进入浏览", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) 
				{
					if (adUrl != null && curAd >= 0 && curAd < adUrl.length)
					{
						String strURL = TuURL + "/hitAdv/id/";
						strURL += adUrl[curAd];
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
						getContext().startActivity(intent);
						dlgADTip = null;
						dialog.dismiss();
					}
					}});
			// Kept so onSaveInstanceState can dismiss the dialog.
			dlgADTip = adb.show();
		}else if (adDetail!= null && adDetail[curAd] != null && adDetail[curAd].length() > 0)
		{
			Thread thread = new Thread()
			{
				public void run() 
				{
					String strURL = TuURL + "/hitAdv/id/";
					strURL += adUrl[curAd];
					CommitURL(strURL);
				}
			};
			thread.start();
			
			AlertDialog.Builder adb = new AlertDialog.Builder(getContext());
			adb.setMessage(adDetail[curAd]);
			adb.setTitle("你要查看此广告：");
			adb.setNeutralButton("进入浏览", new DialogInterface.OnClickListener(){
				public void onClick(DialogInterface dialog, int which) 
				{
					if (adUrl != null && curAd >= 0 && curAd < adUrl.length)
					{
						String strURL = TuURL + "/hitAdv/id/";
						strURL += adUrl[curAd];
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
						getContext().startActivity(intent);
						dlgADTip = null;
						dialog.dismiss();
					}
					}});
			
			dlgADTip = adb.show();
		}else if (adUrl != null && curAd >= 0 && curAd < adUrl.length)
		{
			String strURL = TuURL + "/hitAdv/id/";
			strURL += adUrl[curAd];
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strURL));
			getContext().startActivity(intent);
		}
	
	}
	
	@Override
	public Parcelable onSaveInstanceState() {
		if (dlgADTip != null)
			dlgADTip.dismiss();
		return super.onSaveInstanceState();
	}

	/**
	 * Cancelling the Timer stops the ticks that drive rotation; timer stays null, so a later
	 * response will not schedule new ticks unless SetUserID runs again.
	 */
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}
	

	/**
	 * Fires a GET with no response handler and ignores the result.
	 */
	private void CommitURL(String strURL)
	{
    	HTTPRequestHelper<String> myAccess = new HTTPRequestHelper<String>(null);
    	myAccess.performGet(strURL, null, null, null);
	}
	
	/**
	 * The cache name is today's date as yyyyMMdd followed by ".ad" and the height, so height 80
	 * reads today's file ending in ".ad80". A cached file is posted to handler as RESPONSE without
	 * any network call; otherwise the GET runs with a response handler obtained for handler.
	 */
	private void performRequest(final String url, final int needHeight)
	{
		final ResponseHandler<String> response = HTTPRequestHelper.getResponseHandlerInstance(handler);

		Thread thread = new Thread()
		{
			public void run() 
			{
				Date now = new Date();
				SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
				String strDate = f.format(now);
				strDate += ".ad";
				strDate += needHeight;

				FileInputStream fis;
				try {
					fis = getContext().openFileInput(strDate);
					String xml;
					xml = HTTPRequestHelper.inputStreamToString(fis);
					
					if (xml != null)
					{
						Message msg = handler.obtainMessage();
						Bundle b = new Bundle();
						b.putString("RESPONSE", xml);
						msg.setData(b);
						handler.sendMessage(msg);
						return;
					}
				} catch (FileNotFoundException e1) {
				} catch (IOException e) {
				}
				
				HTTPRequestHelper<String> myAccess = new HTTPRequestHelper<String>(response);
				myAccess.performGet(url, null, null, null);
			}
		};
		thread.start();
	}


	/**
	 * DOCTYPE declarations are refused when the parser supports that feature; if setFeature
	 * throws, parsing goes on without it. Any parse error, or a document with no AdInfo element,
	 * returns false and leaves the current ads untouched.
	 */
	private boolean ReadXML(byte[] pXMLBuffer, final int needHeight)
	{
		ByteArrayInputStream xmlbais = new ByteArrayInputStream(pXMLBuffer);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// 禁止DOCTYPE，防止外部实体注入
		try 
		{
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		} catch (ParserConfigurationException pce) 
		{
		}
		DocumentBuilder db = null;
		Document doc = null;
		try 
		{
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException pce) 
		{
			System.err.println(pce);
			return false;
		}

		try 
		{
			doc = db.parse(xmlbais);
		}catch (SAXException se) 
		{
			return false;
		}catch (IOException ioe) 
		{
			return false;
		}catch (Exception e)
		{
			return false;
		}
		
		if (doc == null)
			return false;
		
		Element el = doc.getDocumentElement();
		if (el == null)
			return false;
		
		NodeList adInfos = el.getElementsByTagName("AdInfo");
		if (adInfos == null || adInfos.getLength() == 0)
			return false;
		
		initView(adInfos.getLength());
		
		for (int i=0; i<adInfos.getLength(); i++)
		{
			Element adInfo = (Element)adInfos.item(i);
			// getAttribute returns an empty string for a missing attribute, so each of these
			// fields is non-null.
			adShowMode[i] = new String(adInfo.getAttribute("advmode"));
			adUrl[i] = new String(adInfo.getAttribute("code"));
			downUrl[i] = new String(adInfo.getAttribute("downApk"));
			adDetail[i] = new String(adInfo.getAttribute("detail"));
			adShowTag[i] = new String(adInfo.getAttribute("showtag"));
			// Advmode "1" never downloads the small image. Otherwise a showimg URL longer than 6
			// characters is fetched on its own thread, which fills adBitmap[index] later; onDraw
			// shows the image only once that slot is set.
			if (adShowMode[i].equals("1"))
			{
			}else{
				String img = adInfo.getAttribute("showimg");
				if (img.length() > 6)
				{
					final ResponseHandler<Bitmap> response = HTTPRequestHelper.getResponseHandlerInstanceEx();
					
					class TThread extends Thread
					{
						String url;
						int index;
						TThread(String str, int idx)
						{
							url = str;
							index = idx;
						}
						public void run() 
						{
							HTTPRequestHelper<Bitmap> myAccess = new HTTPRequestHelper<Bitmap>(response);
							adBitmap[index] = myAccess.performGet(url, null, null, null);
						}
					};
					Thread thread = new TThread(img, i);
					thread.start();
				}
			}

			String bimg = adInfo.getAttribute("bigBmp");
			if (bimg.length() > 6)
			{
				final ResponseHandler<Bitmap> response = HTTPRequestHelper.getResponseHandlerInstanceEx();
				
				class TThread extends Thread
				{
					String url;
					int index;
					
					TThread(String str, int idx)
					{
						url = str;
						index = idx;
					}
					public void run() 
					{
						HTTPRequestHelper<Bitmap> myAccess = new HTTPRequestHelper<Bitmap>(response);
						adBigBitmap[index] = myAccess.performGet(url, null, null, null);
					}
				};
				Thread thread = new TThread(bimg, i);
				thread.start();
			}

			NodeList value = adInfo.getElementsByTagName("v");
			// At least one slot, so adTitle[i][0] exists and is empty for an ad with no v
			// elements; goNext and SetTextSize index it.
			adTitle[i] = new String[Math.max(value.getLength(), 1)];
			adTitle[i][0] = new String();
			for(int j=0;j<value.getLength();j++)
			{
				Node vItem = value.item(j);
				String title = null;
				// Uses the text of the first child; a v element with no children falls through to
				// getNodeValue, which is null for an element, and that becomes an empty string.
				if (vItem.hasChildNodes())
				{
					title = vItem.getFirstChild().getNodeValue();
				}else{
					title = vItem.getNodeValue();
				}
								
				if (title != null)
					adTitle[i][j] = new String(title);
				else
					adTitle[i][j] = new String();
			}
		}
		
		{
			FileOutputStream stream = null;
			Date now = new Date();
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMdd");
			
			File dir = getContext().getFilesDir();
			String strDate = f.format(now);
			strDate += ".ad";
			strDate += needHeight;

    		File fileADXML = new File(dir.getAbsolutePath() + "/" + strDate);
    		// Writes only when today's file is missing, so XML replayed from the cache is not
    		// rewritten. Before writing it deletes every file for this height whose name is
    		// digits, any one character, then "ad" and the height, which removes older days'
    		// files.
    		if(!fileADXML.exists())
    		{
    			// 删除过时的广告数据文件
    			FilenameFilter filter = new FilenameFilter()
    			{
					public boolean accept(File dir, String filename) 
					{  
						if (filename.matches("\\d*.ad" + needHeight) == true)
						{
							return true;
						}
						return false;
					}
    			};
    			File[] obsoletedFiles = dir.listFiles(filter);
    			for (int i=0; i<obsoletedFiles.length; i++)
    			{
    				obsoletedFiles[i].delete();
    			}
    			
    			// 写入最新的广告数据
    			try {
					// MODE_PRIVATE keeps the file in the app's own storage; write errors are
					// ignored and the method still returns true.
					stream = getContext().openFileOutput(strDate, Context.MODE_PRIVATE);
					stream.write(pXMLBuffer);
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				} finally {
					try {
						if (stream != null)
						{
							stream.flush();
							stream.close();
						}
					} catch (IOException ex) {}
				}
    		}
		}
		return true;
	}

}
