/*
 * Checks whether the app holds a named permission, using one lazily created shared instance that
 * keeps the Context it was first given.
 */
package app.location;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

public class PermissionChecker
{
	public boolean enabled = false;

	private static PermissionChecker instance;
	private Context appContext;
	
	public final String phoneStateFirstKey = "PHONE_STATE_FIRST";
	public final String locationFirstKey = "ACCESS_LOCATION_FIRST";
	public final String storageFirstKey = "EXTERNAL_STORAGE_FIRST";

	/**
	 * Only the first call's context is stored; every later call returns the same instance and
	 * ignores its argument.
	 */
	public static PermissionChecker getInstance(Context context)
	{
		if (instance == null)
		{
			try
			{
				instance = new PermissionChecker(context);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return instance;
	}
	
	/**
	 * Registers itself as the shared instance, so a second direct construction throws.
	 */
	public PermissionChecker(Context context) throws Exception
	{
		if (instance != null)
		{
			throw new Exception("This is a singleton.  Only one instance should be created.");
		}
		instance = this;
		appContext = context;
	}
	
	public boolean hasPermission(String permission)
	{
		// Below API 23 permissions are granted at install time. If the Context check throws, the
		// PackageManager is asked instead, and the initial -1 only counts as not granted if
		// neither call returns.
		if (Build.VERSION.SDK_INT < 23)
		{
			int result = -1;
			
			try
			{
				result = appContext.checkCallingOrSelfPermission(permission);
			}
			catch (RuntimeException e)
			{
				result = appContext.getPackageManager().checkPermission(permission, appContext.getPackageName());
			}
			
			return result == PackageManager.PERMISSION_GRANTED;
		}
		else
		{
			return ContextCompat.checkSelfPermission(appContext, permission) == PackageManager.PERMISSION_GRANTED;
		}

	}
}
