/*
 * Tests run UpdateManifest.Update with a Bundle built like the host's and read the written binary
 * manifest back through AxmlReader into an Axml tree for checking. Each test calls the update
 * helper, which puts an optional build.json in a fresh temporary folder, fills p1..p8, runs Update
 * and returns the root node. The field out keeps the last output file, so a test can check whether
 * a failing call wrote it. The static helpers walk that tree depth first, so list indexes in
 * assertions follow document order.
 */
package org.fendelin.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pxb.android.axml.Axml;
import pxb.android.axml.AxmlReader;

/**
 * Runs Update on the host template (stubs/host, compiled by aapt into target/host) with the
 * application's Context, as the host does, and reads the written manifest back.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateManifestTest
{
	/**
	 * With all five words, the test below finds 8 intent filters, 14 activities and 5 services,
	 * against 0, 13 and 4 with no options.
	 */
	private static final String ALL_OPTIONS = "launch,share,usb,androidtv,notifyservice";

	/**
	 * Each update call takes its own subfolder from this rule, so one call's build.json never
	 * reaches the next.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set before Update runs, so after a call throws it still names the file that call would have
	 * written.
	 */
	private File out;

	// Job 1: rebrand.
	@Test
	public void rebrandsPackageVersionAndLabels() throws Exception
	{
		// Version 1.25 is expected as versionCode 125, the version times 100, and versionName
		// "1.25".
		Axml.Node root = update( 1.25f, "", ALL_OPTIONS, null );

		assertEquals( "com.example.app", attr( root, "package" ) );
		// The first provider's authority is expected to follow the new package.
		assertEquals( "com.example.app.file.provider", attr( all( root, "provider" ).get( 0 ), "authorities" ) );
		assertEquals( 125, attr( root, "versionCode" ) );
		assertEquals( "1.25", attr( root, "versionName" ) );
		assertEquals( "My App", attr( all( root, "application" ).get( 0 ), "label" ) );
		// The middle labelled activity is expected to keep "Share" while the others take the app
		// label.
		assertEquals( Arrays.asList( "My App", "Share", "My App" ), values( root, "activity", "label" ) );

		// A device whose locale writes a decimal comma still gets a point.
		Locale given = Locale.getDefault();
		// German formatting writes 1.25 as "1,25"; the finally block restores the default so later
		// tests see the usual locale.
		Locale.setDefault( Locale.GERMANY );
		try { assertEquals( "1.25", attr( update( 1.25f, "", "", null ), "versionName" ) ); }
		finally { Locale.setDefault( given ); }
	}

	// Job 2: permissions.
	@Test
	public void keepsPermissionsOfTheGivenWordsLessThoseRemoved() throws Exception
	{
		// Three words each select a group, and removePermissions drops CAMERA from what they
		// select.
		Axml.Node root = update( 1, "Network,Camera,SMS", "", buildJson( "removePermissions", "CAMERA" ) );

		// kept reads names in document order, so this is the template's order, which interleaves
		// the groups rather than following the order of the words.
		assertEquals( Arrays.asList( "INTERNET", "ACCESS_NETWORK_STATE", "ACCESS_WIFI_STATE", "FLASHLIGHT",
			"SEND_SMS", "RECEIVE_SMS", "CHANGE_WIFI_STATE", "CHANGE_WIFI_MULTICAST_STATE", "RECORD_VIDEO",
			"CHANGE_NETWORK_STATE" ), kept( root ) );
	}

	// Job 3: build.json's manifest settings, and none without a build.json.
	@Test
	public void appliesBuildJsonSdkAndDebuggable() throws Exception
	{
		// build.json holds strings here, yet minSdkVersion is expected as the integer 23.
		Axml.Node root = update( 1, "", "", buildJson( "minSdkVersion", "23", "targetSdkVersion", "33", "debuggable", "true" ) );
		assertEquals( Arrays.asList( 23, 33 ), sdk( root ) );
		assertEquals( true, debuggable( root ) );

		// Without build.json the template's 21, 34 and debuggable false are expected, while the
		// package is still changed.
		root = update( 1, "", "", null );
		assertEquals( "com.example.app", attr( root, "package" ) );
		assertEquals( Arrays.asList( 21, 34 ), sdk( root ) );
		assertEquals( false, debuggable( root ) );
	}

	// Job 4: options keep their intent filters, activity and service.
	@Test
	public void optionsKeepTheirFiltersActivityAndService() throws Exception
	{
		// urlHost adds the app-link filter, and homeScreen adds the HOME category.
		Axml.Node root = update( 1, "", ALL_OPTIONS, buildJson( "homeScreen", "true", "urlHost", "example.com" ) );
		assertEquals( 8, all( root, "intent-filter" ).size() );
		assertEquals( 14, all( root, "activity" ).size() );
		assertEquals( 5, all( root, "service" ).size() );
		assertTrue( values( root, "category", "name" ).contains( "android.intent.category.HOME" ) );

		// With no options, every filter, one activity and one service are expected to go.
		root = update( 1, "", "", null );
		assertEquals( 0, all( root, "intent-filter" ).size() );
		assertEquals( 13, all( root, "activity" ).size() );
		assertEquals( 4, all( root, "service" ).size() );

		// launch and usb keep two filters, but launcher "false" leaves no MAIN action among them.
		root = update( 1, "", "launch,usb", buildJson( "launcher", "false" ) );
		assertEquals( 2, all( root, "intent-filter" ).size() );
		assertFalse( values( root, "action", "name" ).contains( "android.intent.action.MAIN" ) );
	}

	// Job 5: the first activity's theme and soft input mode.
	@Test
	public void setsFirstActivityThemeAndSoftInputMode() throws Exception
	{
		Context ctx = RuntimeEnvironment.getApplication();
		// A full "package:type/name" with null type and package is looked up whole; 0 means not
		// found, so the next assert makes sure the test app has Theme.Transparent.
		int transparent = ctx.getResources().getIdentifier( ctx.getPackageName() + ":style/Theme.Transparent", null, null );
		int noActionBar = ctx.getResources().getIdentifier( "android:style/Theme.Holo.NoActionBar", null, null );
		int templateTheme = ctx.getResources().getIdentifier( "android:style/Theme.DeviceDefault", null, null );
		assertNotEquals( 0, transparent );

		// Only the first activity's theme changes; the second keeps the template's.
		assertEquals( Arrays.asList( transparent, templateTheme ), values( update( 1, "", "transparent", null ), "activity", "theme" ) );
		Axml.Node root = update( 1, "", "", null );
		assertEquals( Arrays.asList( noActionBar, templateTheme ), values( root, "activity", "theme" ) );
		// The first activity is expected to get 0x20, while the second keeps 0x12.
		assertEquals( Arrays.asList( 0x20, 0x12 ), values( root, "activity", "windowSoftInputMode" ) );
	}

	// Job 6: pathPattern and url lists.
	@Test
	public void fillsShareAndAppLinkFiltersFromLists() throws Exception
	{
		// Each list is split at commas; filter 1 takes both patterns, filters 2 to 4 only the
		// first, and filter 7, the app-link filter, takes the url lists.
		List<Axml.Node> filters = all( update( 1, "", ALL_OPTIONS, buildJson( "pathPattern", "p1,p2",
			"urlHost", "a.example.com,b.example.com", "urlPathPrefix", "/a,/b", "urlScheme", "https,app" ) ), "intent-filter" );

		assertEquals( Arrays.asList( "p1", "p2" ), values( filters.get( 1 ), "data", "pathPattern" ) );
		for( int i = 2; i <= 4; i++ )
			assertEquals( Arrays.asList( "p1" ), values( filters.get( i ), "data", "pathPattern" ) );
		assertEquals( Arrays.asList( "a.example.com", "b.example.com" ), values( filters.get( 7 ), "data", "host" ) );
		assertEquals( Arrays.asList( "/a", "/b" ), values( filters.get( 7 ), "data", "pathPrefix" ) );
		assertEquals( Arrays.asList( "https", "app" ), values( filters.get( 7 ), "data", "scheme" ) );

		// Without urlHost there are 7 filters, not 8, so the app-link filter depends on urlHost.
		assertEquals( 7, all( update( 1, "", ALL_OPTIONS, buildJson( "pathPattern", "p1" ) ), "intent-filter" ).size() );
	}

	@Test
	public void reusedInstanceStartsEachManifestAfresh() throws Exception
	{
		// One instance serves two calls; the second must match a fresh run, with 4 services and no
		// filters.
		UpdateManifest um = new UpdateManifest();
		update( um, 1, "", "notifyservice", buildJson( "urlHost", "example.com" ) );
		Axml.Node root = update( um, 1, "", "", null );

		assertEquals( 4, all( root, "service" ).size() );
		assertEquals( 0, all( root, "intent-filter" ).size() );
	}

	// The rules under the jobs.
	@Test
	public void permissionWordsAndRemovedNames() throws Exception
	{
		// Lowercase "network" keeps nothing, so the words are matched case-sensitively.
		assertEquals( Arrays.asList(), kept( update( 1, "network", "", null ) ) );
		assertEquals( Arrays.asList( "CALL_PHONE", "READ_PHONE_STATE", "MODIFY_PHONE_STATE", "ACCESS_COARSE_LOCATION" ),
			kept( update( 1, "Phone", "", null ) ) );
		assertEquals( Arrays.asList( "ACCESS_FINE_LOCATION", "ACCESS_COARSE_LOCATION" ), kept( update( 1, "Location", "", null ) ) );
		// The last name has no comma after it, and BLUETOOTH does not remove BLUETOOTH_ADMIN.
		assertEquals( Arrays.asList( "BLUETOOTH_ADMIN", "BLUETOOTH_SCAN", "BLUETOOTH_CONNECT", "BLUETOOTH_ADVERTISE" ),
			kept( update( 1, "Bluetooth", "", buildJson( "removePermissions", "BLUETOOTH" ) ) ) );
	}

	/**
	 * For 2.5, versionCode is expected as 250 and versionName as "2.50".
	 */
	@Test
	public void versionCodeRoundsAndNameHasTwoDecimals() throws Exception
	{
		Axml.Node root = update( 2.5f, "", "", null );
		assertEquals( 250, attr( root, "versionCode" ) );
		assertEquals( "2.50", attr( root, "versionName" ) );
		// 1.17f is stored just below 1.17, so times 100 it falls short of 117, and truncating
		// would give 116.
		assertEquals( 117, attr( update( 1.17f, "", "", null ), "versionCode" ) );
	}

	/**
	 * Where a list runs short, the template's own values fill the remaining entries.
	 */
	@Test
	public void eachListFillsItsOwnAttributesAsFarAsItGoes() throws Exception
	{
		List<Axml.Node> filters = all( update( 1, "", ALL_OPTIONS, buildJson( "pathPattern", "p1",
			"urlHost", "a.example.com,b.example.com", "urlPathPrefix", "/a" ) ), "intent-filter" );
		assertEquals( Arrays.asList( "p1", ".*\\.zip" ), values( filters.get( 1 ), "data", "pathPattern" ) );
		assertEquals( Arrays.asList( "a.example.com", "b.example.com" ), values( filters.get( 7 ), "data", "host" ) );
		assertEquals( Arrays.asList( "/a", "/two" ), values( filters.get( 7 ), "data", "pathPrefix" ) );
		assertEquals( Arrays.asList( "https", "http" ), values( filters.get( 7 ), "data", "scheme" ) );

		// A trailing comma gives an empty second entry, which is written as "".
		filters = all( update( 1, "", "share", buildJson( "pathPattern", "p1," ) ), "intent-filter" );
		assertEquals( Arrays.asList( "p1", "" ), values( filters.get( 0 ), "data", "pathPattern" ) );
	}

	@Test
	public void buildJsonValuesAndFaults() throws Exception
	{
		// "TRUE" counts as true and "yes" as false.
		assertEquals( true, debuggable( update( 1, "", "", buildJson( "debuggable", "TRUE" ) ) ) );
		assertEquals( false, debuggable( update( 1, "", "", buildJson( "debuggable", "yes" ) ) ) );

		// Keys at the top level, outside a "manifest" object, are expected to change nothing.
		Axml.Node root = update( 1, "", "", "{\"minSdkVersion\":\"23\",\"debuggable\":\"true\"}" );
		assertEquals( Arrays.asList( 21, 34 ), sdk( root ) );
		assertEquals( false, debuggable( root ) );

		// A non-numeric minSdkVersion makes Update throw, and no output file is written.
		assertThrows( NumberFormatException.class, () -> update( 1, "", "", buildJson( "minSdkVersion", "twenty" ) ) );
		assertFalse( out.exists() );
	}

	@Test
	public void getResIdLooksInTheFrameworkOnlyForAndroid()
	{
		Context ctx = RuntimeEnvironment.getApplication();
		int material = ctx.getResources().getIdentifier( "android:style/Theme.Material", null, null );
		assertNotEquals( 0, material );
		// "Android" looks in the framework's resources; "" looks in the app's own, where
		// NoSuchStyle gives 0.
		assertEquals( material, UpdateManifest.GetResId( ctx, "style/Theme.Material", "Android" ) );
		assertEquals( 0, UpdateManifest.GetResId( ctx, "style/NoSuchStyle", "" ) );
	}

	/** A new instance for each call, as the host makes. */
	private Axml.Node update( float version, String perms, String options, String buildJson ) throws Exception
	{
		return update( new UpdateManifest(), version, perms, options, buildJson );
	}

	/** Runs Update as the host does, with a build.json in the app's folder when one is given. */
	private Axml.Node update( UpdateManifest um, float version, String perms, String options, String buildJson ) throws Exception
	{
		// The folder goes to Update as p7, and build.json is written there.
		File app = tmp.newFolder();
		if( buildJson != null )
			Files.writeString( new File( app, "build.json" ).toPath(), buildJson );
		out = new File( app, "AndroidManifest.xml" );

		Bundle b = new Bundle();
		b.putString( "p1", "target/host/AndroidManifest.xml" );
		b.putString( "p2", out.getPath() );
		b.putString( "p3", "com.example.app" );
		b.putString( "p4", "My App" );
		b.putFloat( "p5", version );
		b.putString( "p6", perms );
		b.putString( "p7", app.getPath() );
		b.putString( "p8", options );
		um.Update( RuntimeEnvironment.getApplication(), b );

		Axml axml = new Axml();
		// firsts.get(0) is the root element of the parsed manifest.
		new AxmlReader( Files.readAllBytes( out.toPath() ) ).accept( axml );
		return axml.firsts.get( 0 );
	}

	/**
	 * Takes name, value pairs; an odd count throws ArrayIndexOutOfBoundsException when it reads
	 * past the end.
	 */
	private static String buildJson( String... namesAndValues ) throws Exception
	{
		JSONObject manifest = new JSONObject();
		for( int i = 0; i < namesAndValues.length; i += 2 )
			manifest.put( namesAndValues[i], namesAndValues[i + 1] );
		return new JSONObject().put( "manifest", manifest ).toString();
	}

	/** The elements of this name below node, in document order. */
	private static List<Axml.Node> all( Axml.Node node, String name )
	{
		// Preorder: each match comes before matches nested inside it, and the starting node itself
		// is never included.
		List<Axml.Node> found = new ArrayList<>();
		for( Axml.Node child : node.children )
		{
			if( child.name.equals( name ) ) found.add( child );
			found.addAll( all( child, name ) );
		}
		return found;
	}

	/**
	 * Returns the value of the first attribute with that name, or null, as the parser typed it;
	 * the tests expect Integer, Boolean or String.
	 */
	private static Object attr( Axml.Node node, String name )
	{
		for( Axml.Node.Attr a : node.attrs )
			if( a.name.equals( name ) ) return a.value;
		return null;
	}

	/** The attribute of each element of this name that has it, in document order. */
	private static List<Object> values( Axml.Node node, String element, String name )
	{
		List<Object> found = new ArrayList<>();
		for( Axml.Node n : all( node, element ) )
		{
			Object value = attr( n, name );
			if( value != null ) found.add( value );
		}
		return found;
	}

	/**
	 * Strips the "android.permission." prefix so the expected lists stay short.
	 */
	private static List<Object> kept( Axml.Node root )
	{
		List<Object> names = new ArrayList<>();
		for( Object name : values( root, "uses-permission", "name" ) )
			names.add( ((String)name).replace( "android.permission.", "" ) );
		return names;
	}

	/**
	 * Reads the first application element's debuggable attribute.
	 */
	private static Object debuggable( Axml.Node root )
	{
		return attr( all( root, "application" ).get( 0 ), "debuggable" );
	}

	private static List<Object> sdk( Axml.Node root )
	{
		// get(0) throws if the manifest has no uses-sdk element.
		Axml.Node usesSdk = all( root, "uses-sdk" ).get( 0 );
		return Arrays.asList( attr( usesSdk, "minSdkVersion" ), attr( usesSdk, "targetSdkVersion" ) );
	}
}
