/*
 * Holds one launcher entry: a title, a launch Intent and an icon that loadIcon renders into a
 * bitmap of the requested size. That icon is either a bundled drawable chosen by matching the
 * component name, or the item's own icon cropped through a mask. Items with a nonzero adType fetch
 * their title and icon from an ad source first. Once both are present, adLoaded is set and
 * loadIcon is called again to render the downloaded icon. updateView then pushes the title and
 * icon onto titleView on the main thread, and the cache fields let later loadIcon calls reuse the
 * rendered drawable.
 */
package com.torsalin.launcher8hd.launcher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torsalin.launcher8hd.R;
import com.startapp.android.publish.Ad;
import com.startapp.android.publish.AdEventListener;
import com.startapp.android.publish.nativead.NativeAdDetails;
import com.startapp.android.publish.nativead.NativeAdPreferences;
import com.startapp.android.publish.nativead.StartAppNativeAd;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public class LauncherItem {
	
	public CharSequence title = "";
	public Drawable icon;
	public Intent intent;
	public TextView titleView;
	/**
	 * 0 is an ordinary entry; 1 and 2 select the two ad sources handled in loadAdIcon.
	 */
	public int adType = 0;
	/**
	 * Once true, loadIcon renders the icon instead of starting another ad load.
	 */
	public boolean adLoaded = false;
	
	public boolean pending = false;
	/**
	 * Set only by setIntent; such items skip bundled-icon replacement and masking, and report an
	 * empty package name.
	 */
	private boolean customIntent = false;
	
	public boolean iconCached;
	public Drawable cachedIcon;
	/**
	 * While true, loadIcon does not copy cachedIcon back into icon.
	 */
	public boolean iconLocked = false;
	public boolean ready = false;
	
	/**
	 * setFlags replaces any earlier flags with launchFlags. customIntent is not reset, so an item
	 * that once went through setIntent still counts as custom.
	 */
	public final void setComponentIntent(ComponentName cmp, int launchFlags) {
		intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		intent.setComponent(cmp);
		intent.setFlags(launchFlags);
	}
	
	public final void setIntent(Intent inputintent) {
		intent = inputintent;
		customIntent = true;
	}
	
	/**
	 * Two items are equal when their titles and their component class names match; package names
	 * are not compared. An item whose intent is null equals only itself.
	 */
	@Override
	public boolean equals(Object obj) {
	    if (this == obj)
	        return true;
	    if (!(obj instanceof LauncherItem))
	        return false;

	    LauncherItem b = (LauncherItem) obj;
	    if (!title.equals(b.title))
	        return false;
	    if (intent == null)
	        return false;
	    if (!intent.getComponent().getClassName()
	            .equals(b.intent.getComponent().getClassName()))
	        return false;
	    return true;
	}

	/**
	 * Uses the same two fields as equals, so equal items hash alike.
	 */
	@Override
	public int hashCode() {
	    int result = 0;

	    result = 31 * result + (title != null ? title.hashCode() : 0);

	    String clsName = intent.getComponent().getClassName();
	    result = 31 * result + (clsName != null ? clsName.hashCode() : 0);
	    return result;
	}
	
	// Synchronized: both download threads of an ad item may get here at once.
	public synchronized void loadIcon(final Context context, final int icon_width, final int icon_height, Bitmap mask) {
		// An ad item that is not yet loaded starts the download. The download calls back here with
		// adLoaded set, so the second call takes the rendering path.
		if(adType != 0 && !adLoaded)
			loadAdIcon(context, icon_width, icon_height, mask);
		else {
			if(iconCached) {
				// The cached drawable is reused only if it has non-empty bounds and is not locked;
				// otherwise icon keeps its current value.
				if(!cachedIcon.getBounds().isEmpty() && !this.iconLocked)
					icon = cachedIcon;
			} else {
				Resources resources = context.getResources();
				boolean needs_clipping = false;
				// With a mask, the icon is drawn 7% larger on each side so its outer edge is cut
				// away. For example, width 100 gives offset 7 and bounds -7..107.
				double bg_offset = mask != null ? 0.07 : 0.0;
				int offset = (int) (icon_width * bg_offset);
				int offset_height = (int) (icon_height * bg_offset);
				Bitmap bitmap = Bitmap.createBitmap(icon_width, icon_height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(bitmap);
				// Matched as "package/class", since most patterns below are class names.
				String compare = intent != null && !customIntent && intent.getComponent() != null ? intent.getComponent().flattenToString() : "";
				// The first match wins and the checks are case-sensitive except "weather". A
				// component containing both "camera" and "Gallery" gets the camera icon. An empty
				// compare string matches nothing and falls to the else branch.
				if(compare.contains("com.facebook.katana.")) {
					icon = resources.getDrawable(R.drawable.ic_facebook);
				} else if(compare.contains("PeopleActivity") || compare.contains("htccontacts.Browse")) {
					icon = resources.getDrawable(R.drawable.ic_contacts);
				} else if(compare.contains("calculator")) {
					icon = resources.getDrawable(R.drawable.ic_calc);
				} else if(compare.contains("DialtactsActivity") || compare.contains("Dialer")) {
					icon = resources.getDrawable(R.drawable.ic_phone);
				} else if(compare.contains("camera")) {
					icon = resources.getDrawable(R.drawable.ic_camera);
				} else if(compare.contains("Gallery") || compare.contains("AlbumMain")) {
					icon = resources.getDrawable(R.drawable.ic_photos);
				} else if(compare.contains("ClockPackage") || compare.contains("com.android.deskclock")) {
					icon = resources.getDrawable(R.drawable.ic_clock);
				} else if(compare.contains("com.android.email")) {
					icon = resources.getDrawable(R.drawable.ic_mail);
				} else if(compare.contains("com.google.android.maps.MapsActivity")) {
					icon = resources.getDrawable(R.drawable.ic_maps);
				} else if(compare.contains("com.android.settings.Settings")) {
					icon = resources.getDrawable(R.drawable.ic_settings);
				} else if(compare.contains("android.app.music") || compare.contains("MusicBrowser")) {
					icon = resources.getDrawable(R.drawable.ic_music);
				} else if(compare.contains("com.android.vending")) {
					icon = resources.getDrawable(R.drawable.ic_playstore);
				} else if(compare.contains("calendar")) {
					icon = resources.getDrawable(R.drawable.ic_calendar);
				} else if(compare.contains("ConversationComposer") || compare.contains("ui.ConversationList")) {
					icon = resources.getDrawable(R.drawable.ic_messages);
				} else if(compare.contains("Memo") || compare.contains("Notes")) {
					icon = resources.getDrawable(R.drawable.ic_notes);
				} else if(compare.contains("myfiles") || compare.contains("FileManager")) {
					icon = resources.getDrawable(R.drawable.ic_folder);
				} else if(compare.contains("com.google.android.apps.chrome")) {
					icon = resources.getDrawable(R.drawable.ic_chrome);
				} else if(compare.contains("com.google.android.youtube.app")) {
					icon = resources.getDrawable(R.drawable.ic_youtube);
				} else if(compare.contains("com.dropbox.android")) {
					icon = resources.getDrawable(R.drawable.ic_dropbox);
				} else if(compare.contains("com.google.android.apps.docs")) {
					icon = resources.getDrawable(R.drawable.ic_googledrive);
				} else if(compare.contains("com.instagram.android")) {
					icon = resources.getDrawable(R.drawable.ic_instagram);
				} else if(compare.contains("android.app.video")) {
					icon = resources.getDrawable(R.drawable.ic_videos);
				} else if(compare.contains("com.twitter.android")) {
					icon = resources.getDrawable(R.drawable.ic_twitter);
				} else if(compare.toLowerCase(Locale.ENGLISH).contains("weather")) {
					icon = resources.getDrawable(R.drawable.ic_weather);
				} else if(compare.contains("VoiceSearchActivity")) {
					icon = resources.getDrawable(R.drawable.ic_voice);
				} else {
					// Only unmatched, non-custom items are clipped, and only when a mask is given.
					// Bundled drawables are drawn unclipped at full size. In this branch icon must
					// already hold the item's own drawable.
					needs_clipping = mask != null && !this.customIntent;
				}
				
				// correct icon bg size
				if(needs_clipping) {
					// A grey fill sits behind the icon, so its transparent parts show grey inside
					// the mask.
					canvas.drawColor(Color.parseColor("#EEAAAAAA"));
					icon.setBounds(-offset, -offset_height, icon_width + offset, icon_height + offset_height);
				} else {
					icon.setBounds(0, 0, icon_width, icon_height);
				}
				
				// draw icon
				icon.draw(canvas);
				
				// clip icon mask
				if(needs_clipping) {
					Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
					// DST_IN keeps the drawn pixels only where the mask is opaque. The mask is
					// drawn at 0,0, so it should match the icon size.
					paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
					canvas.drawBitmap(mask, 0, 0, paint);
					paint.setXfermode(null);
				}
				
				icon = new BitmapDrawable(context.getResources(), bitmap);
				icon.setBounds(0, 0, icon_width, icon_height);
				cachedIcon = icon;
				iconCached = true;
			}
		}
	}
	
	/**
	 * Only adType 1 and 2 start a load; any other value does nothing. icon_bg is the mask passed
	 * through from loadIcon.
	 */
	private void loadAdIcon(final Context context, final int icon_width, final int icon_height, final Bitmap icon_bg) {
		switch(adType) {
		// StartApp native ad
		case 1:
		   titleView.setText("loading .. ");
	       final StartAppNativeAd nativeAd = new StartAppNativeAd(context);
	
	       // Requests a single ad whose 150x150 image the SDK downloads itself.
	       nativeAd.loadAd(new NativeAdPreferences()
	       .setAdsNumber(1)
	       .setAutoBitmapDownload(true)
	       .setImageSize(NativeAdPreferences.NativeAdBitmapSize.SIZE150X150), new AdEventListener(){
	
	         @Override
	         public void onReceiveAd(Ad arg0) {
	           final ArrayList<NativeAdDetails> ads = nativeAd.getNativeAds(); 
	           // An empty ad list leaves the placeholder text showing.
	           if(ads.size() > 0) {
		       	   final NativeAdDetails ad = ads.get(0);
		           title = ad.getTitle();
				   // icon is set before adLoaded, so the recursive loadIcon masks and caches this
				   // bitmap.
				   icon = new BitmapDrawable(context.getResources(), ad.getImageBitmap());
				   adLoaded = true;
		           loadIcon(context, icon_width, icon_height,  icon_bg);
		           updateView();
	        	   // The impression is reported after the view update is posted. From then on,
	        	   // taps on titleView report clicks.
	        	   ad.sendImpression(context);
	        	   titleView.setOnClickListener(new View.OnClickListener() {
					   @Override
					   public void onClick(View v) {
				           ad.sendClick(context);
					   }
				   });
	           }
	         }
	
	         @Override
	         public void onFailedToReceiveAd(Ad arg0) {
	        	 titleView.setVisibility(View.GONE);
	         }
	
	       });
	       break;
	    // Adpetizer icon ad: icon and title are loaded in parallel
		case 2:
			titleView.setText("loading .. ");
		    
		    // The icon thread and the title thread each store their own part. Whichever finishes
		    // second sees the other field already filled, then marks the item loaded and renders
		    // it.
		    Thread iconThread = new Thread(new Runnable() {
			      public void run() {
			    	  try {
			              URL url = new URL("http://www.adpetizer.com/icon/indexg.php");
			              InputStream iconStream = url.openStream();
			              icon = Drawable.createFromStream(iconStream, null);
			              iconStream.close();
			              // createFromStream yields null for undecodable data; that case is
			              // treated as a failed load.
			              if(icon == null)
			            	  throw new IllegalArgumentException("No icon received");
			              // title starts as an empty string, so a non-empty title means the title
			              // thread has already stored its result.
			              if(title.length() > 0) {
				              adLoaded = true;
				              loadIcon(context, icon_width, icon_height, icon_bg);
				              updateView();
				    		  titleView.setOnClickListener(new View.OnClickListener() {
								   @Override
								   public void onClick(View v) {
									   context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.adpetizer.com/icon/indexo.php")));
								   }
							   });
			              }
			    	  } catch (Exception e) {
			              // title is never null here, so updateView hides the view only while icon
			              // is still null.
			              e.printStackTrace();
			              updateView();
			          }
			      }
			});
			iconThread.start();
			
			Thread titleThread = new Thread(new Runnable() {
				  public void run() {
					  try {
			              URL url = new URL("http://adpetizer.com/icon/title.txt");
			              BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
			              String title_string = in.readLine();
			              in.close();
			              // A missing or empty first line counts as a failed load.
			              if(title_string == null || title_string.length() == 0)
			            	  throw new IllegalArgumentException("No title received"); 
			              
			              title = title_string;
			              if(icon != null) {
			            	adLoaded = true;
				            loadIcon(context, icon_width, icon_height, icon_bg);
				            updateView();
				    		titleView.setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse("http://www.adpetizer.com/icon/indexo.php")));
								}
							});
			              }
					  } catch (Exception e) {
				          e.printStackTrace();
				          // If the icon already arrived, this shows it with the placeholder text
				          // still in titleView, since title is the empty string.
				          updateView();
					  }
				  }
			});
			titleThread.start();
			break;
		}
	}
	
	/**
	 * Callers include network threads and ad callbacks, so the view change is posted to the main
	 * looper.
	 */
	protected void updateView() {
		Handler threadHandler = new Handler(Looper.getMainLooper());
		threadHandler.post(new Runnable() {
			@Override
			public void run() {
				if(title != null && icon != null) {
					titleView.setCompoundDrawables(null, icon, null, null);
					titleView.setText(title);
				} else {
					titleView.setVisibility(View.GONE);
				}
			}
		});
	}
	
	/**
	 * Returns an empty string for custom intents and for intents without a component.
	 */
	public String getPackageName() {
		String packageName = "";
		if (intent != null && !customIntent) {
			ComponentName componentName = intent.getComponent();
			if (componentName != null) {
				packageName = componentName.getPackageName();
			}
		}
		return packageName;
	}
	
	/**
	 * Uses the same rule as getPackageName, so both return the same value.
	 */
	public String getLaunchPackage() {
		String launchPackage = "";
		if (intent != null && !customIntent) {
			ComponentName componentName = intent.getComponent();
			if (componentName != null) {
				launchPackage = componentName.getPackageName();
			}
		}
		return launchPackage;
	}
}
