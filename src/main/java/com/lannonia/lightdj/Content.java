/*
 * Holds app-wide state in static fields, with helpers around it: built-in palettes and note
 * presets, the purchase and subscription flags that decide whether the app is unlocked, and the
 * palette, effect and playlist currently in use. Callers write through the static setters, and
 * every later read anywhere in the process sees the same values. The helpers also convert Android
 * colors through caches and derive a hashed device identifier. They map studio beat types to
 * lengths and fade times, and turn playlists and their effects into FlexibleAdapter items for the
 * playlist and scene maker lists.
 */
package com.lannonia.lightdj;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.SparseArray;

import com.lannonia.lightdj.config.playlistconfig.model.PlaylistItem;
import com.lannonia.lightdj.config.scenemaker.model.HeaderItem;
import com.lannonia.lightdj.config.scenemaker.model.SceneMakerItem;

import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IHeader;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class Content {
	/**
	 * Two- and three-colour preset palettes, each colour built from a single int through the
	 * one-argument HSBColor constructor; all are given an empty second argument.
	 */
	final static Palette redCyanPalette = new Palette(new ArrayList<HSBColor>(Arrays.asList(new HSBColor(0), new HSBColor(195))), "");
	final static Palette orangeBluePalette = new Palette(new ArrayList<HSBColor>(Arrays.asList(new HSBColor(36), new HSBColor(250))), "");
	final static Palette yellowPurplePalette = new Palette(new ArrayList<HSBColor>(Arrays.asList(new HSBColor(60), new HSBColor(280))), "");
	final static Palette greenPinkPalette = new Palette(new ArrayList<HSBColor>(Arrays.asList(new HSBColor(120), new HSBColor(325))), "");
	final static Palette redYellowPalette = new Palette(new ArrayList<HSBColor>(Arrays.asList(new HSBColor(0), new HSBColor(60))), "");
	final static Palette greenBluePalette = new Palette(new ArrayList<HSBColor>(Arrays.asList(new HSBColor(120), new HSBColor(250))), "");
	final static Palette whiteOffPalette = new Palette(new ArrayList<HSBColor>(Arrays.asList(new HSBColor(500), new HSBColor(999))), "");
	final static Palette randomRandomPalette = new Palette(new ArrayList<HSBColor>(Arrays.asList(new HSBColor(501), new HSBColor(501))), "");
	final static Palette redOrangeYellowPalette = new Palette(new ArrayList<HSBColor>(Arrays.asList(new HSBColor(0), new HSBColor(36), new HSBColor(60))), "");
	final static Palette orangeYellowGreenPalette = new Palette(new ArrayList<HSBColor>(Arrays.asList(new HSBColor(36), new HSBColor(60), new HSBColor(120))), "");
	final static Palette yellowGreenCyanPalette = new Palette(new ArrayList<HSBColor>(Arrays.asList(new HSBColor(60), new HSBColor(120), new HSBColor(195))), "");
	final static Palette greenCyanBluePalette = new Palette(new ArrayList<HSBColor>(Arrays.asList(new HSBColor(120), new HSBColor(195), new HSBColor(250))), "");
	final static Palette cyanBluePurplePalette = new Palette(new ArrayList<HSBColor>(Arrays.asList(new HSBColor(195), new HSBColor(250), new HSBColor(280))), "");
	final static Palette bluePurplePinkPalette = new Palette(new ArrayList<HSBColor>(Arrays.asList(new HSBColor(250), new HSBColor(280), new HSBColor(325))), "");
	final static Palette purplePinkRedPalette = new Palette(new ArrayList<HSBColor>(Arrays.asList(new HSBColor(280), new HSBColor(325), new HSBColor(0))), "");
	final static Palette pinkRedOrangePalette = new Palette(new ArrayList<HSBColor>(Arrays.asList(new HSBColor(325), new HSBColor(0), new HSBColor(36))), "");
	final static Palette redYellowBluePalette = new Palette(new ArrayList<HSBColor>(Arrays.asList(new HSBColor(0), new HSBColor(60), new HSBColor(250))), "");
	final static Palette yellowPurplePinkPalette = new Palette(new ArrayList<HSBColor>(Arrays.asList(new HSBColor(60), new HSBColor(280), new HSBColor(325))), "");
	final static Palette greenCyanPinkPalette = new Palette(new ArrayList<HSBColor>(Arrays.asList(new HSBColor(120), new HSBColor(195), new HSBColor(325))), "");

    /**
     * Five StudioNote presets that differ only in their second argument, rising from 0.1 to 4; the
     * first, third and fourth arguments are the same in each.
     */
    final static StudioNote note1 = new StudioNote(0, 0.1f, 1f, 100000);
    final static StudioNote note2 = new StudioNote(0, 0.6f, 1f, 100000);
    final static StudioNote note3 = new StudioNote(0, 1, 1f, 100000);
    final static StudioNote note4 = new StudioNote(0, 2, 1f, 100000);
    final static StudioNote note5 = new StudioNote(0, 4, 1f, 100000);

    /**
     * Multi-colour presets built from three double components per colour; northernLights repeats
     * one colour four times around a single different middle entry.
     */
    final static Palette rocketPop = new Palette(new ArrayList<HSBColor>(Arrays.asList(
            new HSBColor(0.99, 0.99, 0.84), new HSBColor(0.65, 0.06, 1.0), new HSBColor(0.66, 0.97, 1.0))),
            "");
    final static Palette blueDream = new Palette(new ArrayList<HSBColor>(Arrays.asList(
            new HSBColor(0.66, 0.89, 0.4), new HSBColor(0.66, 0.93, 0.55), new HSBColor(0.6, 0.92, 0.68), new HSBColor(0.57, 0.93, 0.79))),
            "");
    final static Palette strawberryDaquiri = new Palette(new ArrayList<HSBColor>(Arrays.asList(
            new HSBColor(0.01, 1.0, 0.54), new HSBColor(0.97, 0.63, 0.97), new HSBColor(0.97, 0.78, 0.96), new HSBColor(0.97, 0.96, 0.95))),
            "");
    final static Palette screwdriver = new Palette(new ArrayList<HSBColor>(Arrays.asList(
            new HSBColor(0.05, 0.96, 0.99), new HSBColor(0.1, 0.84, 1.0), new HSBColor(0.07, 0.81, 0.97), new HSBColor(0.07, 0.96, 0.99))),
            "");
    final static Palette goodVibes = new Palette(new ArrayList<HSBColor>(Arrays.asList(
            new HSBColor(0.55, 0.75, 0.53), new HSBColor(0.16, 0.99, 1.0), new HSBColor(0.11, 1.0, 1.0), new HSBColor(0.55, 0.69, 0.71))),
            "");
    final static Palette electricSummer = new Palette(new ArrayList<HSBColor>(Arrays.asList(
            new HSBColor(0.48, 1.0, 0.86), new HSBColor(0.21, 0.93, 0.97), new HSBColor(0.18, 0.80, 1.0), new HSBColor(0.96, 0.86, 0.99))),
            "");
    final static Palette northernLights = new Palette(new ArrayList<HSBColor>(Arrays.asList(
            new HSBColor(0.66, 0.89, 0.4), new HSBColor(0.66, 0.89, 0.4), new HSBColor(0.33, 0.89, 0.9), new HSBColor(0.66, 0.89, 0.4), new HSBColor(0.66, 0.89, 0.4))),
            "");

    final static Palette rainbowPalette = new Palette(new ArrayList<HSBColor>(Arrays.asList(new HSBColor(0), new HSBColor(36), new HSBColor(60), new HSBColor(120),  new HSBColor(195), new HSBColor(250), new HSBColor(280), new HSBColor(325))), "");

	static final String logFilename = "lightdjlog.txt";
	
	/**
	 * Purchase flags read by isLegacyDeluxe and isFullIAP; all start false until other code sets
	 * them.
	 */
	public static boolean visualizerUnlocked = false;
	public static boolean matrixUnlocked = false;
	public static boolean sceneMakerUnlocked = false;
	public static boolean fullIAP = false;
	
	/**
	 * Expiry times in epoch milliseconds, compared with System.currentTimeMillis; the default 0
	 * always reads as expired.
	 */
	public static long nativeSubscriptionExpiration = 0L;
	public static String currentNativeSubscription = "";
	
	public static long cloudSubscriptionExpiration = 0L;
	
	static String androidPurchaseKey = null;
	static String licensedUserId = "";
	public static String cloudUserDisplayName = null;
	public static String cloudUserEmail = null;
	public static Uri cloudUserPhotoUrl = null;
	public static String cloudProductId;
	
	/**
	 * Short-circuits left to right, so a FULL build never checks any subscription or purchase
	 * state.
	 */
	public static boolean isAppUnlocked()
	{
		return (BuildConfig.FULL || isNativeSubscriptionActive() || isCloudSubscriptionActive() || isLegacyDeluxe() || isFullIAP());
	}

	public static boolean isFullIAP()
	{
		return fullIAP;
	}
	
	public static boolean isLegacyDeluxe()
	{
		// Legacy deluxe needs all three separate unlocks at once; any single one missing makes
		// this false.
		return matrixUnlocked && sceneMakerUnlocked && visualizerUnlocked;
	}
	
	/**
	 * With tolerance, "now" is moved back 300000 ms (five minutes), giving a grace period after
	 * expiry. Example: expTime = now - 200000 is active with tolerance, because it is greater than
	 * now - 300000, but inactive without it.
	 */
	public static boolean isSubscriptionActive(long expTime, boolean withTolerance)
	{
		long time = System.currentTimeMillis();
		return expTime > (withTolerance ? time - 300000 : time);
	}
	
	public static boolean isNativeSubscriptionActive()
	{
		return isSubscriptionActive(nativeSubscriptionExpiration, true);
	}
	
	public static boolean isCloudSubscriptionActive()
	{
		return isSubscriptionActive(cloudSubscriptionExpiration, true);
	}
	
	/**
	 * Maps a stored product id to the name of the store it came from; any id not listed returns an
	 * empty string. productId must not be null, because a switch on a null String throws
	 * NullPointerException.
	 */
	public static String getCloudProductType(String productId)
	{
		switch (productId)
		{
        case "com.lannonia.lightdj":
			return "Google Play";
	
		// IOS start
        case "IAP5004":
		case "IAP5011":	
		case "IAP5005":
		case "com.appdeveloper.Light-DJ-Pro":
		case "IAP5009":
		case "com.nrthrnlights.LightDJ.sub.promonthly":
		case "com.nrthrnlights.LightDJ.sub.proannual":
		case "IAP5016":
		case "LegacyPro":
			return "iOS";
			
		case "LegacyDeluxe":
			return "Google Play";
		
		case "Promo":
			return "Cloud";
			
		// Android start
		case "deluxe_monthly":
		case "deluxe_subscription":
		case "deluxe_subscription_annual":
		case "everything_iap":
		case "deluxe_monthly_3":
		case "deluxe_yearly":
			return "Google Play";
		}
		return "";
	}
	
	/**
	 * Caches keyed by the full Android color int, alpha included. Two colors that differ only in
	 * alpha therefore get separate entries holding the same RGB values. SparseArray is not
	 * thread-safe, hence the synchronized accessors.
	 */
	private static final SparseArray<RGBColor> RGB_COLOR_CACHE = new SparseArray<RGBColor>();
	private static final SparseArray<RGBColorDouble> RGBDOUBLE_COLOR_CACHE = new SparseArray<RGBColorDouble>();
	/**
	 * One scratch array shared by every getNativeColor call; the method is synchronized so
	 * concurrent callers cannot overwrite each other's values mid-conversion.
	 */
	static private float[] hsvConverter = new float[3];

	/**
	 * Builds the entry once per color and returns the same instance on later calls. Channels are
	 * scaled from 0..255 to 0..1; for example, red 255 gives 1.0 and 51 gives 0.2.
	 */
	public static synchronized RGBColorDouble getCachedRGBDouble(int androidColor) {
		RGBColorDouble c = RGBDOUBLE_COLOR_CACHE.get(androidColor);
		if(c == null)
		{
			int r = Color.red(androidColor);
			int g = Color.green(androidColor);
			int b = Color.blue(androidColor);
			c = new RGBColorDouble(r/255.0, g/255.0, b/255.0);
			RGBDOUBLE_COLOR_CACHE.append(androidColor, c);
		}
		
		return c;
	}
	
	/**
	 * Same caching as getCachedRGBDouble, but the channels are kept as 0..255 ints.
	 */
	public static synchronized RGBColor getCachedRGBColor(int androidColor) {
		RGBColor c = RGB_COLOR_CACHE.get(androidColor);
		if(c == null)
		{
			int r = Color.red(androidColor);
			int g = Color.green(androidColor);
			int b = Color.blue(androidColor);
			c = new RGBColor(r, g, b);
			RGB_COLOR_CACHE.append(androidColor, c);
		}
		
		return c;
	}
	
	/**
	 * h is passed through unchanged as the hue, while s and v are scaled from a 0..65535 range to
	 * the 0..1 that HSVToColor expects. For example, s = 65535 gives 1.0 and v = 32768 gives about
	 * 0.5.
	 */
	public static synchronized int getNativeColor(int h, int s, int v) {
		hsvConverter[0] = h;
		hsvConverter[1] = s/65535f;
		hsvConverter[2] = v/65535f;
		return Color.HSVToColor(hsvConverter);
	}
	
	private static Palette activePalette;
	private static SceneMakerViewMode viewMode = SceneMakerViewMode.PLAY;
	/**
	 * Index of the palette returned by the previous getRandomPalette call, or -1 before the first;
	 * kept so that two calls in a row do not repeat a palette.
	 */
	private static int lastRandomPaletteIndex = -1;
	
	public static Palette getActivePalette() {
		return activePalette;
	}
	
	public static void setActivePalette(Palette activePalette) {
		Content.activePalette = activePalette;
	}
	
	public static SceneMakerViewMode getViewMode() {
		return viewMode;
	}
	
	public static void setViewMode(SceneMakerViewMode viewMode) {
		Content.viewMode = viewMode;
	}
	
	/**
	 * Returns null when no palettes are saved. With one saved palette, index 0 is forced whatever
	 * getRandom returned. With two or more, it redraws until the index differs from the last pick.
	 * Example: with 3 palettes and last index 1, a draw of 1 is retried until 0 or 2 comes up.
	 */
	public static Palette getRandomPalette(Context context)
	{
		ArrayList<Palette> savedPalettes = LightDJSharedPreferences.getInstance(context).getSavedPalettes();
		int size = savedPalettes.size();
		Palette randomPalette = null;
		
		if (size > 0)
		{
			int randomIndex = MBLightService.getRandom(0, size-1);
			if (size > 1)
			{
				while (randomIndex == lastRandomPaletteIndex)
					randomIndex = MBLightService.getRandom(0, size-1);
			}
			else
			{
				randomIndex = 0;
			}
			
			randomPalette = savedPalettes.get(randomIndex);
			lastRandomPaletteIndex = randomIndex;
		}
		
		return randomPalette;
	}
	
	public static boolean activePaletteIsSet()
	{
		return activePalette != null;
	}
	
	public static void clearActivePalette()
	{
		activePalette = null;
	}
	
	private static Palette visualizerPalette;
	
	/**
	 * Creates an empty visualizer palette on first use, so this never returns colours from a null
	 * palette; getVisualizerPalette below does not do this and returns null until one of these two
	 * methods has run.
	 */
	public static ArrayList<HSBColor> getVisualizerColors()
	{
		if (visualizerPalette == null)
			visualizerPalette = new Palette();
		
		return visualizerPalette.getColors();
	}
	
	public static void setVisualizerColors(ArrayList<HSBColor> colorList)
	{
		if (visualizerPalette == null)
			visualizerPalette = new Palette();
		
		visualizerPalette.setColors(colorList);
	}
	
	public static Palette getVisualizerPalette()
	{
		return visualizerPalette;
	}
	
	private static Palette matrixPalette;
	
	/**
	 * Lazily creates an empty matrix palette, but setMatrixPalette(null) resets it so the next get
	 * creates a fresh one.
	 */
	public static Palette getMatrixPalette()
	{
		if (matrixPalette == null)
			matrixPalette = new Palette();
		
		return matrixPalette;
	}
	
	public static void setMatrixPalette(Palette matrixPalette)
	{
		Content.matrixPalette = matrixPalette;
	}
	
	private static Palette editingPalette;
	
	public static Palette getEditingPalette() {
		return editingPalette;
	}
	
	public static void setEditingPalette(Palette editingPalette) {
		Content.editingPalette = editingPalette;
	}
	
	private static Effect editingEffect;

	public static Effect getEditingEffect() {
		return editingEffect;
	}
	
	public static void setEditingEffect(Effect editingEffect) {
		Content.editingEffect = editingEffect;
	}
	
	private static SMPlaylist currentPlaylist;
	
	public static SMPlaylist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	public static void setCurrentPlaylist(SMPlaylist currentPlaylist) {
		Content.currentPlaylist = currentPlaylist;
	}
	
	/**
	 * Linear search of the current playlist's effects by instance number; returns the first match,
	 * or null when none has that instance. A playlist must already be set.
	 */
	public static Effect getEffectFromCurrentPlaylist(int instance)
	{
		for (Effect e : getCurrentPlaylist().getEffects())
		{
			if (e.getInstance() == instance)
			{
				return e;
			}
		}
		
		return null;
	}
	
	/**
	 * Starts true so that the first action after launch loads a playlist.
	 */
	private static boolean performPlaylistLoadAtNextAction = true;
	
	public static boolean getPerformPlaylistLoadAtNextAction()
	{
		return performPlaylistLoadAtNextAction;
	}
	
	public static void setPerformPlaylistLoadAtNextAction(boolean p)
	{
		Content.performPlaylistLoadAtNextAction = p;
	}
	
	public static int getCurrentlyPlayingID()
	{
		return Content.currentlyPlayingID;
	}
	
	public static void setCurrentlyPlayingID(int currentlyPlayingID)
	{
		Content.currentlyPlayingID = currentlyPlayingID;
	}
	
	/* Functions to produce user identification */
	private static int currentlyPlayingID = -1;
	public static String generateDeviceIdentifier(Context ctx)
	{
		String devIDShort;

		// Builds "35" followed by twelve digits, each the length of a Build field modulo 10. For
		// example, a MODEL of length 13 adds the digit 3.
		devIDShort = "35" + (Build.BOARD.length() % 10) + (Build.MANUFACTURER.length() % 10) + (Build.BRAND.length() % 10) +
					(Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10) + (Build.HOST.length() % 10) +
					(Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10) +
					(Build.ID.length() % 10) + (Build.TYPE.length() % 10) + (Build.USER.length() % 10);

	   // Prefixing the ANDROID_ID with the hardware digits makes the hashed input depend on both
	   // the build properties and the secure setting.
	   String androidID = devIDShort + Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);

       MessageDigest md;
	try {
		md = MessageDigest.getInstance("MD5");

	       md.update(androidID.getBytes(), 0, androidID.length());
	       byte[] digest = md.digest();
	       
	       // Each digest byte becomes two hex characters; values 0..15 get a leading "0", so byte
	       // 0x0A becomes "0a". The 16-byte MD5 digest thus gives 32 characters.
	       String ret = "";

		   for (byte b : digest) {
			      int i = (int)b & 0xFF;
			      if (i <= 0xF)
			    	  ret += "0";
			      
			      ret +=Integer.toHexString(i);
			}
		   
		   return ret.toUpperCase();

	} catch (Exception e) {
		// Any failure falls back to a random UUID, which differs on every call instead of staying
		// stable per device.
		return UUID.randomUUID().toString();
	}

	}
	
	private final static char[] HEX_ARRAY = "0123456789ABCDEF".toCharArray();
	/**
	 * Two chars per byte, high nibble first. Example: byte 0xAB (-85) masks to 171, 171 >>> 4 = 10
	 * gives 'A', and 171 & 0x0F = 11 gives 'B'.
	 */
	public static String bytesToHex(byte[] bytes) {
	    char[] hexChars = new char[bytes.length * 2];
	    for( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        hexChars[j * 2] = HEX_ARRAY[v >>> 4];
	        hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	/**
	 * Playlist last turned into scene maker items; once set, the no-argument
	 * createSceneMakerConfigDatabase prefers it over the current playlist.
	 */
	private static SMPlaylist lastPlaylist = null;
	
	/**
	 * NOTE1 and any type not listed map to 1; the longer notes map to 2, 4, 6 and 8.
	 */
	public static int getStudioBeatSMLength(RecordedEffectType type)
	{
		switch (type)
		{
			case NOTE2:
				return 2;
			case NOTE3:
				return 4;
			case NOTE4:
				return 6;
			case NOTE5:
				return 8;
			case NOTE1:
			default:
				return 1;
		}
	}
	
	/**
	 * Without a running PlayService there is nothing to estimate from, so a fade time of 1 is
	 * returned.
	 */
	static float getStudioBeatFadeTime(LightDJApplication app, RecordedEffectType type)
	{
		PlayService service = app.getPlayService();
		if (service != null)
		{
			int smLength = getStudioBeatSMLength(type);
			return service.estimateFadeTime(smLength);
		}
		else
		{
			return 1;
		}
	}
	
	public static int getStudioBeatNanoleafTransitionLength(LightDJApplication app, RecordedEffectType type)
	{
		float fadeTime = getStudioBeatFadeTime(app, type);
		// Scales the fade time by 7.5 and truncates; a fade of 1 gives 7, and 0.5 gives 3 (3.75
		// truncated).
		return (int)(fadeTime * 7.5);
	}

	int nanoleafNote1Length = 2;
	int nanoleafNote2Length = 4;
	int nanoleafNote3Length = 8;
	int nanoleafNote4Length = 15;
	int nanoleafNote5Length = 30;
	
	public static List<AbstractFlexibleItem> createSceneMakerConfigDatabase() {
		// Uses lastPlaylist whenever it is set, so a playlist changed later through
		// setCurrentPlaylist shows here only after the one-argument version has been called with
		// it.
		return createSceneMakerConfigDatabase(lastPlaylist == null ? getCurrentPlaylist() : lastPlaylist);
	}
		
	/**
	 * A null playlist yields an empty list and leaves lastPlaylist unchanged. Otherwise there is
	 * one item per effect, in playlist order, each with no header.
	 */
	public static List<AbstractFlexibleItem> createSceneMakerConfigDatabase(SMPlaylist currentPlaylist) {
		List<AbstractFlexibleItem> items = new ArrayList<AbstractFlexibleItem>();
		
	    if (currentPlaylist != null)
	    {
			ArrayList<Effect> effectList = currentPlaylist.getEffects();
	            
	    	for (int index = 1; index <= effectList.size(); index++) {
	            Effect e = effectList.get(index - 1);
	            items.add(newSceneMakerItem(e.getInstance(), currentPlaylist, e, null));
	    	}
	    	
	    	lastPlaylist = currentPlaylist;
	    }
   
	    return items;
	}
	
	public static SceneMakerItem newSceneMakerItem(int i, SMPlaylist currentPlaylist, Effect e, IHeader header) {
	    // The item id is "E" plus the effect instance, so duplicate instances would give duplicate
	    // ids. header must be null or a scene maker HeaderItem, or the cast throws
	    // ClassCastException.
	    SceneMakerItem item = new SceneMakerItem("E"+i, currentPlaylist, e, (HeaderItem)header);
	    item.setName(e.getEffectName());
	    item.setSubtitle(currentPlaylist.getTitle());
	    return item;
	}

	public static List<AbstractFlexibleItem> createPlaylistConfigDatabase(LightDJSharedPreferences lightDJSharedPreferences) {
	    List<AbstractFlexibleItem> items = new ArrayList<AbstractFlexibleItem>();
	    ArrayList<SMPlaylist> savedPlaylists = lightDJSharedPreferences.getSavedPlaylists();
	    // A single "Playlists" header with id "H0" is shared by every item but is not itself added
	    // to the returned list.
	    com.lannonia.lightdj.config.playlistconfig.model.HeaderItem header = newPlaylistHeader(0, "Playlists");
	    
	    for (int index = 1; index <= savedPlaylists.size(); index++) {
	        SMPlaylist p = savedPlaylists.get(index - 1);
	        // Items are numbered from zero, so the saved playlists at positions 0, 1, 2 get ids
	        // "P0", "P1", "P2".
	        items.add(newPlaylistItem(index - 1, p, header));
	    }
	    return items;
	}

	public static com.lannonia.lightdj.config.playlistconfig.model.HeaderItem newPlaylistHeader(int ID, String title) {
	    com.lannonia.lightdj.config.playlistconfig.model.HeaderItem header = new com.lannonia.lightdj.config.playlistconfig.model.HeaderItem("H"+ID);
	    header.setTitle(title);
	    return header;
	}

	public static PlaylistItem newPlaylistItem(int i, SMPlaylist p, IHeader header) {
	    // header must be null or a playlist-config HeaderItem for the cast to succeed.
	    PlaylistItem item = new PlaylistItem("P"+i, p, (com.lannonia.lightdj.config.playlistconfig.model.HeaderItem)header);
	    item.setName(p.getTitle());
	    // The subtitle shows the effect count, such as "3 effects", with no singular form for one
	    // effect.
	    item.setSubtitle(p.getEffects().size() + " effects");
	    return item;
	}
}
