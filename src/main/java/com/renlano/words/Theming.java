/*
 * Holds app-wide look-and-feel state in static fields shared by all activities: a cached typeface,
 * the chosen theme style, the background list and the text colors. setBackgroundFromPreferences
 * reads the "background" preference, decodes the matching image onto a layout and sets text_color
 * and text_shadow. setTextViewStyle then applies those colors to text views, so calling it after
 * the background is set keeps text readable against the picture. setThemeFromPreferences maps the
 * "button_theme" preference to a style and applies it to a context.
 */
package com.renlano.words;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

public class Theming {
	public static int theme;
	public static int text_color=android.R.color.white;
	public static int text_shadow=android.R.color.black;
	
	public static int[] backgrounds;
	public static Drawable[] images_drawable;
	
	private static BitmapDrawable bg; 
	private static Bitmap backgroundBitmap;
	
	private static Typeface tf;
	
	/**
	 * Loads the asset font once and caches it in tf; later calls reuse it whatever context they
	 * pass.
	 */
	public static Typeface getTF(Context context) {
		if(tf==null) tf=Typeface.createFromAsset(context.getAssets(),
				"palm.ttf");
		return tf;
	}
	
	public static final float SL_RADIUS=2.0f;
	public static final float SL_DX=1.0f;
	public static final float SL_DY=1.0f;
	/**
	 * Uses whatever text_color and text_shadow were last assigned, with a shadow of radius 2
	 * offset 1 right and 1 down.
	 */
	public static void setTextViewStyle(TextView[] views, Context context) {
		for(TextView v:views) {
			v.setTypeface(getTF(context),Typeface.BOLD);
			v.setTextColor(text_color);
			v.setShadowLayer(SL_RADIUS, SL_DX, SL_DY, text_shadow);
		}
	}
	
	/**
	 * A missing preference gives YellowTheme; any value other than the four known names falls back
	 * to BlueTheme.
	 */
	public static Resources.Theme setThemeFromPreferences(Context context) {
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		String button_theme=prefs.getString("button_theme", "yellow");
        if(button_theme.equals("blue")) theme=R.style.BlueTheme;
        else if(button_theme.equals("yellow")) theme=R.style.YellowTheme;
        else if(button_theme.equals("green")) theme=R.style.GreenTheme;
        else if(button_theme.equals("red")) theme=R.style.RedTheme;
        else theme=R.style.BlueTheme;
		
		context.setTheme(theme);
		return context.getTheme();
	}
	
	@TargetApi(16)
	public static void setBackgroundFromPreferences(Context context, View layout) {
		// Built once; each index matches the image number chosen below, e.g. "stars" gives 1 and
		// so bg_stars.
		if(backgrounds==null) {
			backgrounds=new int[7];
			backgrounds[0]=R.drawable.bg;
			backgrounds[1]=R.drawable.bg_stars;
			backgrounds[2]=R.drawable.bg_flake;
			backgrounds[3]=R.drawable.bg_new_year;
			backgrounds[4]=R.drawable.bg_valentine_day;
			backgrounds[5]=R.drawable.bg_man_day;
			backgrounds[6]=R.drawable.bg_summer;
		}
		
		SharedPreferences prefs=PreferenceManager.getDefaultSharedPreferences(context);
		String theme=prefs.getString("background", "summer");
        // The layout's tag records the preference value last applied to it, so an unchanged choice
        // returns here without decoding the image again or resetting the text colors.
        if(layout.getTag()!=null && layout.getTag().equals(theme)) return;
        
        // Light text with a dark shadow is the default; only the summer background, also shown for
        // an unknown value, switches to dark text with a light shadow.
        text_color=context.getResources().getColor(android.R.color.white);
        text_shadow=context.getResources().getColor(android.R.color.black);
        
        int image=0;
        if(theme.equals("space")) image=0;
        else if(theme.equals("stars")) image=1;
        else if(theme.equals("flake")) image=2;
        else if(theme.equals("new_year")) image=3;
        else if(theme.equals("valentine_day")) image=4;
        else if(theme.equals("man_day")) image=5;
        else {
            image=6;
    		text_color=context.getResources().getColor(android.R.color.black);
    		text_shadow=context.getResources().getColor(android.R.color.white);
        }
        
        layout.setTag(theme);
        
        // setBackground exists only from API 16, so older devices take the setBackgroundDrawable
        // branch; the old background is cleared before the new bitmap is decoded.
        int sdk=Build.VERSION.SDK_INT;
        if(layout!=null) {
            if(sdk<Build.VERSION_CODES.JELLY_BEAN)
            	layout.setBackgroundDrawable(null);
            else layout.setBackground(null);
        }
        // The old bitmap is not recycled: a view of another activity (the rules screen) may still
        // draw it; it is freed once no view holds it.
        bg=null;

        InputStream stream=context.getResources().openRawResource(backgrounds[image]);
        // If decoding runs out of memory the error is swallowed and the layout is left without a
        // background; the stream is closed in either case.
        try {
        	backgroundBitmap=BitmapFactory.decodeStream(stream);
        	bg=new BitmapDrawable(context.getResources(),backgroundBitmap);
        	if(sdk<Build.VERSION_CODES.JELLY_BEAN)
        		layout.setBackgroundDrawable(bg);
        	else layout.setBackground(bg);
        } catch(OutOfMemoryError oome) {
        } finally {
        	try { stream.close(); } catch(IOException e) { }
        }
	}
	
	/**
	 * Detaches the background drawable's callback so the drawable keeps no reference back to the
	 * view; a null view or one without a background is ignored.
	 */
	public static void unbindDrawables(View view) {
	    if(view==null) return;
		if(view.getBackground()!=null)
			view.getBackground().setCallback(null);
	}

}
