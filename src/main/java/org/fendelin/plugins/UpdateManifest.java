/*
 * Rewrites a binary Android manifest into a tailored copy for a generated app. Update takes file
 * paths, package name, app label, version, a permission keyword list, an app folder and option
 * flags from a Bundle, then reads the input file, passes its bytes through ModifyManifest and
 * writes the result. ModifyManifest first loads optional overrides from build.json in the app
 * folder into fields. It then streams the manifest through nested pxb axml visitors that forward
 * each element and attribute to an AxmlWriter, changing some values and dropping some elements by
 * returning null. Many decisions rest on position counters held in fields, so the order of
 * elements in the template manifest matters.
 */
package org.fendelin.plugins;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import org.json.JSONObject;

import pxb.android.axml.AxmlReader;
import pxb.android.axml.AxmlVisitor;
import pxb.android.axml.AxmlWriter;
import pxb.android.axml.NodeVisitor;

public class UpdateManifest
{
	/**
	 * Shared log tag; it is static so the static GetResId can use it too.
	 */
	public static String TAG = "NxtApk";

	/**
	 * Kept from Update so the activity theme rewrite inside the visitor can pass a Context to
	 * GetResId.
	 */
	public Context        m_ctx = null;
	/**
	 * Position counters, each counting elements of one kind seen so far in the manifest. Each is
	 * incremented before the decision to drop that element, so dropping one does not shift the
	 * numbers of later siblings of the same kind. Elements inside a dropped parent are never
	 * visited and so never counted.
	 */
	private int           m_activityCount = 0;
	private int           m_serviceCount = 0;
	private int           m_intentFilterCount = 0;
	private int           m_permsCount = 0;
	/**
	 * This and the three url counters are per intent-filter indexes into the comma-separated
	 * override lists below, reset at each intent-filter.
	 */
	private int           m_pathPatternCount = 0;
	private int			  m_urlCount = 0;
	private int			  m_urlPathCount = 0;
	private int			  m_urlSchemeCount = 0;

	/**
	 * Overrides read from build.json; null means the key was absent or no build.json was read, and
	 * then the template value stays.
	 */
	private String        m_minSdkVersion = null;
	private String        m_targetSdkVersion = null;
	private String        m_debuggable = null;
	private String        m_noPerms = null;
	private String        m_homeScreen = null;
	private String        m_launch = null;
	private String        m_pathPattern = null;
	private String        m_url = null;
	private String        m_urlPath = null;
	private String        m_urlScheme = null;
	private String 		  m_OnMyReply = null;

	// Constructor
	public UpdateManifest() {
		Log.d(TAG, "Creating Manifest editor");
	}

	//Rewrites the manifest file using the given bundle parameters.
	public void Update( Context ctx, Bundle b ) throws Exception
	{
		// Stored before ModifyManifest runs, because the visitor reads m_ctx when it rewrites the
		// first activity's theme.
		m_ctx = ctx;

		Log.d(TAG, "Updating manifest...");

		// The keys p1 to p8 carry input path, output path, package name, app label, version,
		// permission keywords, app folder and options, in that order; getFloat gives 0 when p5 is
		// absent.
		String inputFile = b.getString("p1");
		Log.d(TAG, "  inputFile = " + inputFile);
		String outputFile = b.getString("p2");
		Log.d(TAG, "  outputFile = " + outputFile);

		String packageName = b.getString("p3");
		Log.d(TAG, "  packageName = " + packageName);
		String appName = b.getString("p4");
		Log.d(TAG, "  appName = " + appName);
		float version = b.getFloat("p5");
		Log.d(TAG, "  version = " + version);
		String perms = b.getString("p6");
		Log.d(TAG, "  perms = " + perms);
		String appFldr = b.getString("p7");
		Log.d(TAG, "  appFldr = " + appFldr);
		String options = b.getString("p8");
		Log.d(TAG, "  options = " + options);
		// Lowercasing makes every option test case-insensitive, while perms is left as given, so
		// keywords such as "Network" must match case exactly. A null options string throws here,
		// before any file is read.
		options = options.toLowerCase(Locale.ROOT);

		// The whole input is read into memory before the output is opened, so the output path may
		// equal the input path.
		byte[] buf = ReadToBuffer( inputFile );
		byte[] buf1 = ModifyManifest( buf, packageName, appName, version, perms, appFldr, options );
		WriteBuffer( outputFile, buf1 );
	}

	/**
	 * Gives the named value as a string, or null when the key is missing; the empty catch turns
	 * any lookup failure into "not set" as well.
	 */
	private String GetJsonString( JSONObject obj, String name )
	{
		String ret = null;

		try
		{
			if( obj.has( name ) )
			{
				ret = obj.getString( name );
			}
		}
		catch( Exception e ){}

		return ret;
	}

	/**
	 * Returns the rewritten manifest bytes. Overrides are loaded first, because the visitor
	 * callbacks read the fields while the reader walks the tree, and a callback cannot look
	 * anything up later.
	 */
	private byte[] ModifyManifest(
		byte[] orgAndroidManifestData,
		final String packageName,
		final String appName,
		final float version,
		final String perms,
		String appFldr,
		final String options
	) throws IOException
	{
		AxmlReader ar = new AxmlReader( orgAndroidManifestData );
		final AxmlWriter aw = new AxmlWriter();

		// The fields outlive each call, so without this reset a second run would keep counting
		// from the last one and every positional rule would hit the wrong element.
		m_activityCount = 0;
		m_serviceCount = 0;
		m_intentFilterCount = 0;
		m_permsCount = 0;
		m_launch = null;
		m_homeScreen = null;
		m_noPerms = null;
		m_debuggable = null;
		m_targetSdkVersion = null;
		m_minSdkVersion = null;
		m_pathPattern = null;
		m_url = null;
		m_urlPath = null;
		m_urlScheme = null;

		//See if we need to modify anything...
		try
		{
			//Read the build.json file.
			String buildJsonPath = appFldr + "/build.json";
			// A missing build.json makes ReadToBuffer throw. Invalid JSON or an absent "manifest"
			// object also throws. The catch below handles all three, leaving every override null.
			byte[] buf = ReadToBuffer( buildJsonPath );
			if( buf != null )
			{
				String json = new String( buf, "UTF-8" );
				JSONObject jobj = new JSONObject( json );
				JSONObject jman = jobj.getJSONObject( "manifest" );

				m_minSdkVersion = GetJsonString( jman, "minSdkVersion" );
				Log.d( TAG, "minSdkVersion: " + m_minSdkVersion );

				m_targetSdkVersion = GetJsonString( jman, "targetSdkVersion" );

				m_debuggable = GetJsonString( jman, "debuggable" );

				// A comma-separated list of permission names without the "android.permission."
				// prefix, matched in the uses-permission handler.
				m_noPerms = GetJsonString( jman, "removePermissions" );

				m_homeScreen = GetJsonString( jman, "homeScreen" );

				m_launch = GetJsonString( jman, "launcher" );

				// This and the three url values are comma-separated lists, handed out one entry
				// per matching attribute.
				m_pathPattern = GetJsonString( jman, "pathPattern" );

				m_url = GetJsonString( jman, "urlHost" );

				m_urlPath = GetJsonString( jman, "urlPathPrefix" );

				m_urlScheme= GetJsonString( jman, "urlScheme" );

				}
		}
		catch(Exception e) { Log.d( TAG, "No build.json found" ); }

		//Process Manifest.
		ar.accept(new AxmlVisitor(aw)
		{
			// The outer visitor sees the root element; super.child returns the writer's visitor
			// for it, and wrapping that in nvRet lets the code alter attributes and children
			// before they reach the writer.
			@Override
			public NodeVisitor child(String ns, String name)
			{
				Log.d( TAG, "Level 1: " + name );
				final NodeVisitor nv = super.child(ns, name);

				//Check root level manifest node items.
				final NodeVisitor nvRet = new NodeVisitor(nv)
				{
					@Override
					public void attr(String ns, String name, int resourceId, int type, Object obj)
					{
						Log.d( TAG, "Found attrib: " + name + " type:" + type );

						//Change package identifer?
						if( name.equals( "package" ) )
						{
							Log.d(TAG, "Replacing Value: " + obj);
							String pkgName = (String)obj;
							// Only the fixed base identifier inside the package name is replaced,
							// so a template package that lacks it is written unchanged.
							pkgName = pkgName.replace( "com.smartphoneremote.androidscriptfree", packageName );
							super.attr(ns, name, resourceId, type, pkgName );
						}
						else if( name.equals( "versionCode" ) )
						{
							Log.d(TAG, "Changing Value: " + (int)obj);
							// The version is scaled to a whole number: 1.25 gives 125, 2.5 gives
							// 250, and 1.1f times 100 is about 110.0000024, which rounds to 110.
							int v = Math.round( version * 100 );
							Log.d(TAG, "Changing version to: " + v + " input was:" + version );
							super.attr(ns, name, resourceId, type, v );
						}
						else if( name.equals( "versionName" ) )
						{
							Log.d(TAG, "Changing Value: " + (String)obj);
							// Two decimals keep the name in step with the code, so 1.25 gives
							// "1.25" and 2.5 gives "2.50", with a point in any locale.
							super.attr(ns, name, resourceId, type, String.format(Locale.ROOT, "%.2f", version) );
						}
						else
							super.attr(ns, name, resourceId, type, obj);
					}

					@Override
					public NodeVisitor child(String ns, String name)
					{
						// Children of the root element; uses-permission, uses-sdk and application
						// get special handling, and everything else is copied through.
						Log.d( TAG, "Level 2: " + name );

						//Delete permissions?
						if ( name.equals( "uses-permission" ) )
						{
							boolean deleteNode = false;

							// The count is the element's position among uses-permission entries,
							// which the chain below ties to a fixed permission name.
							m_permsCount++;
							Log.d(TAG, "m_permsCount  = " + m_permsCount);
							Log.d(TAG, "m_noPerms  = " + m_noPerms);
							// Appending a comma makes the last listed name end in a comma too, so
							// a test for "VIBRATE," also matches "CAMERA,VIBRATE". Later visits
							// only add more trailing commas, which changes no match. A null list
							// becomes empty, so then only the keyword test can delete.
							m_noPerms = (m_noPerms==null) ? "" : (m_noPerms + ",");

							// Each position pairs a feature keyword in perms with a permission
							// name. The element is dropped when perms lacks the keyword (a
							// case-sensitive substring test) or the name is listed for removal.
							// Example: perms "Network,Camera" keeps positions 1 to 3 and drops 4
							// and 5 for lack of "Bluetooth". Position 32 is kept if either "Phone"
							// or "Location" is present. Positions past 52 are never dropped.
							if( m_permsCount==1 && (perms.indexOf( "Network" ) < 0 || m_noPerms.indexOf( "INTERNET," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==2 && (perms.indexOf( "Network" ) < 0 || m_noPerms.indexOf( "ACCESS_NETWORK_STATE," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==3 && (perms.indexOf( "Network" ) < 0 || m_noPerms.indexOf( "ACCESS_WIFI_STATE," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==4 && (perms.indexOf( "Bluetooth" ) < 0 || m_noPerms.indexOf( "BLUETOOTH," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==5 && (perms.indexOf( "Bluetooth" ) < 0 || m_noPerms.indexOf( "BLUETOOTH_ADMIN," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==6 && (perms.indexOf( "Camera" ) < 0 || m_noPerms.indexOf( "CAMERA," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==7 && (perms.indexOf( "Vibrate" ) < 0 || m_noPerms.indexOf( "VIBRATE," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==8 && (perms.indexOf( "Storage" ) < 0 || m_noPerms.indexOf( "WRITE_EXTERNAL_STORAGE," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==9 && (perms.indexOf( "Storage" ) < 0 || m_noPerms.indexOf( "READ_EXTERNAL_STORAGE," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==10 && (perms.indexOf( "License" ) < 0 || m_noPerms.indexOf( "CHECK_LICENSE," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==11 && (perms.indexOf( "WakeLock" ) < 0 || m_noPerms.indexOf( "WAKE_LOCK," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==12 && (perms.indexOf( "Power" ) < 0 || m_noPerms.indexOf( "DEVICE_POWER," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==13 && (perms.indexOf( "Camera" ) < 0 || m_noPerms.indexOf( "FLASHLIGHT," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==14 && (perms.indexOf( "Shortcut" ) < 0 || m_noPerms.indexOf( "INSTALL_SHORTCUT," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==15 && (perms.indexOf( "Location" ) < 0 || m_noPerms.indexOf( "ACCESS_FINE_LOCATION," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==16 && (perms.indexOf( "SMS" ) < 0 || m_noPerms.indexOf( "SEND_SMS," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==17 && (perms.indexOf( "SMS" ) < 0 || m_noPerms.indexOf( "RECEIVE_SMS," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==18 && (perms.indexOf( "Contacts" ) < 0 || m_noPerms.indexOf( "READ_CONTACTS," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==19 && (perms.indexOf( "SmartWatch2" ) < 0 || m_noPerms.indexOf( "EXTENSION_PERMISSION," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==20 && (perms.indexOf( "Vending" ) < 0 || m_noPerms.indexOf( "BILLING," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==21 && (perms.indexOf( "Record" ) < 0 || m_noPerms.indexOf( "RECORD_AUDIO," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==22 && (perms.indexOf( "Phone" ) < 0 || m_noPerms.indexOf( "CALL_PHONE," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==23 && (perms.indexOf( "Phone" ) < 0 || m_noPerms.indexOf( "READ_PHONE_STATE," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==24 && (perms.indexOf( "Phone" ) < 0 || m_noPerms.indexOf( "MODIFY_PHONE_STATE," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==25 && (perms.indexOf( "Accounts" ) < 0 || m_noPerms.indexOf( "GET_ACCOUNTS," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==26 && (perms.indexOf( "Boot" ) < 0 || m_noPerms.indexOf( "RECEIVE_BOOT_COMPLETED," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==27 && (perms.indexOf( "Network" ) < 0 || m_noPerms.indexOf( "CHANGE_WIFI_STATE," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==28 && (perms.indexOf( "Sounds" ) < 0 || m_noPerms.indexOf( "MODIFY_AUDIO_SETTINGS," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==29 && (perms.indexOf( "Network" ) < 0 || m_noPerms.indexOf( "CHANGE_WIFI_MULTICAST_STATE," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==30 && (perms.indexOf( "Camera" ) < 0 || m_noPerms.indexOf( "RECORD_VIDEO," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==31 && (perms.indexOf( "Body" ) < 0 || m_noPerms.indexOf( "BODY_SENSORS," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==32 && (!perms.contains( "Phone" ) && !perms.contains( "Location" ) || m_noPerms.indexOf( "ACCESS_COARSE_LOCATION," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==33 && (perms.indexOf( "Calendar" ) < 0 || m_noPerms.indexOf( "READ_CALENDAR," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==34 && (perms.indexOf( "Calendar" ) < 0 || m_noPerms.indexOf( "WRITE_CALENDAR," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==35 && (perms.indexOf( "NFC" ) < 0 || m_noPerms.indexOf( "NFC," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==36 && (perms.indexOf( "SysWin" ) < 0 || m_noPerms.indexOf( "SYSTEM_ALERT_WINDOW," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==37 && (perms.indexOf( "Unlock" ) < 0 || m_noPerms.indexOf( "DISABLE_KEYGUARD," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==38 && (perms.indexOf( "Settings" ) < 0 || m_noPerms.indexOf( "WRITE_SETTINGS," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==39 && (perms.indexOf( "Wallpaper" ) < 0 || m_noPerms.indexOf( "BIND_WALLPAPER," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==40 && (perms.indexOf( "Install" ) < 0 || m_noPerms.indexOf( "REQUEST_INSTALL_PACKAGES," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==41 && (perms.indexOf( "Service" ) < 0 || m_noPerms.indexOf( "FOREGROUND_SERVICE," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==42 && (perms.indexOf( "Tasks" ) < 0 || m_noPerms.indexOf( "REORDER_TASKS," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==43 && (perms.indexOf( "Alarms" ) < 0 || m_noPerms.indexOf( "SET_ALARM," ) > -1) )
									deleteNode = true;
							else if( m_permsCount==44 && (perms.indexOf( "Network" ) < 0 || m_noPerms.indexOf( "CHANGE_NETWORK_STATE," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==45 && (perms.indexOf( "MockLoc" ) < 0 || m_noPerms.indexOf( "ACCESS_MOCK_LOCATION," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==46 && (perms.indexOf( "Biometric" ) < 0 || m_noPerms.indexOf( "USE_FINGERPRINT," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==47 && (perms.indexOf( "Biometric" ) < 0 || m_noPerms.indexOf( "USE_BIOMETRIC," ) > -1) )
									deleteNode = true;
							else if( m_permsCount==48 && (perms.indexOf( "FullIntent" ) < 0 || m_noPerms.indexOf( "USE_FULL_SCREEN_INTENT," ) > -1) )
								deleteNode = true;
							else if( m_permsCount==49 && (perms.indexOf( "Packages" ) < 0 || m_noPerms.indexOf( "QUERY_ALL_PACKAGES," ) > -1) )
									deleteNode = true;
							else if( m_permsCount==50 && (perms.indexOf( "Bluetooth" ) < 0 || m_noPerms.indexOf( "BLUETOOTH_SCAN," ) > -1) )
									deleteNode = true;
							else if( m_permsCount==51 && (perms.indexOf( "Bluetooth" ) < 0 || m_noPerms.indexOf( "BLUETOOTH_CONNECT," ) > -1) )
									deleteNode = true;
							else if( m_permsCount==52 && (perms.indexOf( "Bluetooth" ) < 0 || m_noPerms.indexOf( "BLUETOOTH_ADVERTISE," ) > -1) )
									deleteNode = true;

							Log.d(TAG, "Deleting permissions node: " + m_permsCount);
							// Returning null from child drops this element and its subtree from
							// the output.
							if( deleteNode ) return null;

							//Check permission items.
							final NodeVisitor nvx = super.child(ns, name);
							// A kept permission element has its attributes forwarded as they are;
							// the derived name is only logged.
							NodeVisitor nvRet = new NodeVisitor(nvx)
							{
								@Override
								public void attr(String ns, String name, int resourceId, int type, Object obj)
								{
									Log.d( TAG, "Found attrib: " + name + " type:" + type + " value:" + obj );
									String val = ((String)obj).replace("android.permission.","");
									Log.d( TAG, "Value:" + val );
									Log.d( TAG, "Perms:" + perms );
									super.attr(ns, name, resourceId, type, obj);
								}
							};
							return nvRet;
						}

						//Change minimum and target SDK Version number.
						if( name.equals( "uses-sdk" ) )
						{
							// Only attributes the template already has on uses-sdk are changed;
							// none are added.
							final NodeVisitor nvx = super.child(ns, name);

							//Check uses-sdk attributes.
							NodeVisitor nvRet = new NodeVisitor(nvx)
							{
								@Override
								public void attr(String ns, String name, int resourceId, int type, Object obj)
								{
									Log.d(TAG, "uses-sdk attrib: " + name + " type:" + type);
									if( name.equals( "minSdkVersion" ) )
									{
										// Integer.parseInt throws on a non-numeric override, and
										// the exception leaves Update before anything is written.
										if( m_minSdkVersion != null ) obj = Integer.parseInt( m_minSdkVersion );
									}
									else if( name.equals( "targetSdkVersion" ) )
									{
										if( m_targetSdkVersion != null ) obj = Integer.parseInt( m_targetSdkVersion );
									}

									super.attr(ns, name, resourceId, type, obj);
								}
							};

							return nvRet;
						}

						//Process application element.
						if( name.equals( "application" ) )
						{
							// The application element's label and debuggable flag may change, and
							// its services, providers and activities are filtered or edited.
							final NodeVisitor nv = super.child(ns, name);
							return new NodeVisitor(nv)
							{
								@Override
								public void attr(String ns, String name, int resourceId, int type, Object obj)
								{
									Log.d( TAG, "Found attrib: " + name + " type:" + type );
									//Change app label?
									if (name.equals("label"))
									{
										Log.d(TAG, "Replacing Value: " + obj);
										String value = (String)obj;
										// Only the fixed placeholder text inside the label is
										// swapped for appName; the rest of the label is kept.
										value = value.replace( "DroidScript", appName );
										obj = value;
									}
									else if( name.equals( "debuggable" ) && m_debuggable != null )
									{
										// parseBoolean gives true only for "true" in any letter
										// case; any other override value writes false.
										obj = Boolean.parseBoolean( m_debuggable );
									}

									super.attr(ns, name, resourceId, type, obj);
								}

								@Override
								public NodeVisitor child(String ns, String name)
								{
									Log.d( TAG, "Level 3: " + name );

									//If we have been asked to remove an extra service then do so.
									if ( name.equals( "service" ) )
									{
										boolean deleteNode = false;
										// Counts service elements; the fifth in the template is
										// dropped unless the options include "notifyservice".
										m_serviceCount++;

										//Delete notification service?
										if( m_serviceCount==5 && !options.contains("notifyservice") )
											deleteNode = true;

										Log.d( TAG, "Deleting service node: " + m_serviceCount );
										if( deleteNode ) return null;

										//Otherwise pass it on.
										final NodeVisitor nv = super.child(ns, name);
										//Pass service through unchanged.
										NodeVisitor nvRet = new NodeVisitor(nv)
										{
										};
										return nvRet;
									}

									//Change package names to reflect new identifer.
									if ( name.equals( "provider" ) )
									{
										final NodeVisitor nv = super.child(ns, name);

										//Check provider attributes.
										NodeVisitor nvRet = new NodeVisitor(nv)
										{
											@Override
											public void attr(String ns, String name, int resourceId, int type, Object obj)
											{
												Log.d(TAG, "Found attrib: " + name + " type:" + type);

												//Change package identifer?
												if( name.equals( "authorities" ) && type == TYPE_STRING ) {
													// Only an exact match on the template authority is
													// rewritten; for packageName "org.example.app" it
													// becomes "org.example.app.file.provider".
													if( ((String)obj).equals( "com.smartphoneremote.androidscriptfree.file.provider" ) ) {
														Log.d(TAG, "Replacing Value: " + obj);
														String value = (String) obj;
														value = value.replace( "com.smartphoneremote.androidscriptfree.file.provider", packageName + ".file.provider");
														obj = value;
													}
												}

												super.attr(ns, name, resourceId, type, obj);
											}
										};
										return nvRet;
									}

									//Are we in the activity / process each intent and see if it needs removing.
									if( name.equals( "activity" ))
									{
										boolean deleteNode = false;
										// Counts activity elements; the fourteenth is dropped
										// unless the options include "androidtv".
										m_activityCount++;

										//Delete Android TV activity?
										if( m_activityCount==14 && !options.contains("androidtv")  ) deleteNode = true;

										Log.d(TAG, "Deleting activity node: " + m_activityCount);
										if( deleteNode ) return null;

										//Otherwise pass it on.
										final NodeVisitor nv = super.child(ns, name);
										//Check activity for changes.
										NodeVisitor nvRet = new NodeVisitor(nv)
										{
											@Override
											public void attr(String ns, String name, int resourceId, int type, Object obj)
											{
												Log.d( TAG, "Found attrib: " + name + " type:" + type );

												// The label is replaced only when it is exactly the
												// placeholder text, not when it merely contains it.
												if (name.equals("label") && type == TYPE_STRING && ((String)obj).equals( "DroidScript" ))
												{
													Log.d(TAG, "Replacing Value: " + obj);
													String value = (String)obj;
													value = value.replace("DroidScript", appName);
													obj = value;
													super.attr(ns, name, resourceId, type, obj );
												}
												else if (name.equals("theme") && type == TYPE_REFERENCE )
												{
													Log.d(TAG, "Theme Num: " + obj);
													// Attributes are visited right after the count is
													// incremented, so m_activityCount is this activity's
													// own position here and only the first activity is
													// changed. Its theme becomes the app's transparent
													// style or the platform's Holo no-action-bar style;
													// GetResId gives 0 if the name is not found.
													if(m_activityCount==1) {
														if( options.contains( "transparent" ) ) {
															obj = GetResId(m_ctx, "style/Theme.Transparent", "");
														}
														else {
															obj = GetResId( m_ctx, "style/Theme.Holo.NoActionBar", "android" );
														}
													}
													super.attr(ns, name, resourceId, type, obj );
												}
												else if (name.equals("windowSoftInputMode") && type == TYPE_INT_HEX )
												{
													// 0x20 is the platform's SOFT_INPUT_ADJUST_PAN. The
													// first activity's whole mode value is replaced, not
													// combined with the old one, and only when the
													// template stores it as a hex int.
													final int SOFT_INPUT_ADJUST_PAN = 0x00000020;

													Log.d(TAG, "windowSoftInputMode: " + obj );
													if(m_activityCount==1) {
														obj = SOFT_INPUT_ADJUST_PAN;
													}
													super.attr(ns, name, resourceId, type, obj);
												}
												else
													super.attr(ns, name, resourceId, type, obj);
											}

											@Override
											public NodeVisitor child(String ns, String name)
											{
												Log.d( TAG, "Level 4: " + name );

												//Are we in an intent-filter / process and see if it needs removing.
												if( name.equals( "intent-filter" ))
												{
													// This counter runs across all activities, not per
													// activity. Example with options "launch,share":
													// filter 1 is kept unless launcher is "false",
													// filters 2 to 5 are kept, 6 and 7 are dropped
													// without "usb", and 8 is dropped unless urlHost is
													// set. Filters past 8 are always kept.
													m_intentFilterCount++;
													m_pathPatternCount = 0;
													// Resetting here makes each intent-filter hand out
													// its override lists from the first entry again.
													m_urlCount = m_urlPathCount= m_urlSchemeCount = 0;
													if( m_intentFilterCount == 1 && (options.indexOf("launch")==-1 || m_launch!=null && m_launch.equals("false"))) {
														//Delete Launch icon?
														return null;
													}
													else if( (m_intentFilterCount == 2 || m_intentFilterCount == 3) && options.indexOf("share")==-1 ) {
														//Delete File association?
														return null;
													}
													else if( m_intentFilterCount >= 2 && m_intentFilterCount <=5 && !options.contains("share") ) {
														//Delete Share file support?
														return null;
													}
													else if( m_intentFilterCount >= 6 && m_intentFilterCount <=7 && !options.contains("usb") ) {
														//Delete USB
														return null;
													}
													else if( m_intentFilterCount == 8 && m_url==null ) {
														//Delete App Link
														return null;
													}

													//Continue processing intent filter info.
													final NodeVisitor nv = super.child( ns, name );
													NodeVisitor nvRet = new NodeVisitor(nv)
													{
														@Override
														public NodeVisitor child(String ns, String name)
														{
															// Only category and data children are edited; other
															// children of the filter are copied through.
															if ( name.equals( "category" ) || name.equals( "data" ) )
															{
																//Process category or data attributes.
																final NodeVisitor nv = super.child( ns, name );
																NodeVisitor nvRet = new NodeVisitor(nv)
																{
																	@Override
																	public void attr(String ns, String name, int resourceId, int type, Object obj)
																	{
																		String value = (String)obj;
																		Log.d( TAG, "Found category or data attrib: " + name + " type:" + type );

																		//If added then change HOME category.
																		if( name.equals( "name" ) && m_intentFilterCount==1 && m_homeScreen!=null ) {
																			// The template's placeholder category is switched to
																			// the real HOME category only in the first filter,
																			// and only when homeScreen is exactly "true".
																			if( value.equals( "android.intent.category._HOME" ) && m_homeScreen.equals( "true" ) ) {
																				Log.d(TAG, "Replacing Value: " + value );
																				obj = "android.intent.category.HOME";
																			}
																		}

																		//If shared then change pathPattern.
																		else if( name.equals( "pathPattern" ) &&	m_intentFilterCount>=2 && m_intentFilterCount<=5 && m_pathPattern!=null ) {

																			// A limit of -1 keeps empty entries, so "a,,b"
																			// yields three patterns. The k-th pathPattern
																			// attribute in one filter gets the k-th entry, and
																			// attributes beyond the list keep their template
																			// value.
																			String[] patterns = m_pathPattern.split( ",", -1 );
																			if( m_pathPatternCount < patterns.length )
																				obj = patterns[m_pathPatternCount++];
																		}

																		//If http(s) then change url parts
																		else if( m_intentFilterCount==8 )
																		{
																			// Filter 8 takes host, pathPrefix and scheme from
																			// their own lists, each with its own index, so the
																			// lists may differ in length.
																			if( name.equals( "host" ) && m_url!=null )
																			{
																				String[] urls = m_url.split( ",", -1 );
																				if( m_urlCount < urls.length )
																					obj = urls[m_urlCount++];
																			}
																			else if( name.equals( "pathPrefix" ) && m_urlPath!=null )
																			{
																				String[] paths = m_urlPath.split( ",", -1 );
																				if( m_urlPathCount < paths.length )
																					obj = paths[m_urlPathCount++];
																			}
																			else if( name.equals( "scheme" ) && m_urlScheme!=null )
																			{
																				String[] schemes = m_urlScheme.split( ",", -1 );
																				if( m_urlSchemeCount < schemes.length )
																					obj = schemes[m_urlSchemeCount++];
																			}
																		}

																		//Pass on.
																		super.attr(ns, name, resourceId, type, obj);
																	}
																};

																return nvRet;
															}
															else
																return super.child( ns, name );
														}
													};

													return nvRet;
												}
												else
													return super.child(ns, name);
											}
										};
										return nvRet;
									}
									else
										return super.child(ns, name);
								}
							};
						}
						else
							return super.child(ns, name);
					}
				};
				return nvRet;
			}
		});

		// The writer now holds the whole rewritten tree, serialised here to bytes.
		return aw.toByteArray();
	}

	/**
	 * Reads a whole file into a new array. A missing file throws FileNotFoundException, which
	 * ModifyManifest relies on to detect an absent build.json.
	 */
	private byte[] ReadToBuffer( String file ) throws Exception
	{
		Log.d(TAG, "Reading file to buffer: " + file );
		File f = new File( file );
		FileInputStream fileIS = new FileInputStream( f );
		int iSrcFileSize = fileIS.available();
		byte[] buffer = new byte[iSrcFileSize];
		fileIS.read( buffer );
		fileIS.close();
		return buffer;
	}

	private void WriteBuffer( String file, byte[] buf ) throws Exception
	{
		Log.d(TAG, "Writing buffer to file: " + file );
		// try-with-resources closes the stream even when the write throws; an existing file at the
		// path is overwritten.
		try( OutputStream output = new FileOutputStream( file ) )
		{
			output.write( buf, 0, buf.length );
			output.flush();
		}
	}

	/**
	 * These codes match the platform's TypedValue type values and are compared with an attribute's
	 * type before its value is cast.
	 */
	private int TYPE_FIRST_INT = 16;     //FIRST_INT: decimal integer
	private int TYPE_INT_BOOLEAN = 18;

	private int TYPE_INT_HEX = 17;
	private int TYPE_REFERENCE = 1;      //(type) is the resource type (drawable, string, layout, etc.) and (name) is the entry's name, such as ic_launcher
	private int TYPE_STRING = 3;

	//This function gets the resource Id for use in setting icons etc.
	public static int GetResId( Context ctx, String path, String options )
	{
		// Lowercased so an "android" flag anywhere in the options, in any case, selects platform
		// resources.
		options = options.toLowerCase(Locale.ROOT);

		//Check if this is a internal Android Graphic
		String root = ctx.getPackageName();
		// Otherwise the context's package is used, unless it lacks the fixed base identifier, in
		// which case that base package is searched.
		if( options.contains( "android" ) ) root = "android";
		else if( root.indexOf( "com.smartphoneremote.androidscriptfree" ) == -1 ) root = "com.smartphoneremote.androidscriptfree";
		// getIdentifier receives a full "package:type/name" string with null type and package, and
		// returns 0 when no such resource exists.
		int id = ctx.getResources().getIdentifier( root + ":" + path, null, null);
		Log.d(TAG, "GetResId(" + path + ") -> " + id);
		return id;
	}
}
