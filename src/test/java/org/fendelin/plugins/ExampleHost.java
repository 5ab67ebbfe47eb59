package org.fendelin.plugins;

import android.content.Context;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part, as the Android app that loads this plug-in does it: the application's Context,
 * a Bundle of p1..p8 taken from system properties of the same names, and one Update call.
 * Left out of the default test run; README.md gives the command that runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost
{
	@Test
	public void update() throws Exception
	{
		Context ctx = RuntimeEnvironment.getApplication();
		Bundle b = new Bundle();
		b.putString("p1", System.getProperty("p1", "target/host/AndroidManifest.xml"));
		b.putString("p2", System.getProperty("p2", "target/AndroidManifest.xml"));
		for( String key : new String[]{ "p3", "p4", "p6", "p7", "p8" } )
			b.putString(key, System.getProperty(key));
		b.putFloat("p5", Float.parseFloat(System.getProperty("p5")));

		new UpdateManifest().Update(ctx, b);
		System.out.println("Wrote " + b.getString("p2"));
	}
}
