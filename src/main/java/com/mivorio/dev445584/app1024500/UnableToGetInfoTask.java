/*
 * Runnable that removes dialog 3 from the owner activity and shows the unable_to_get_track_info
 * string as a long toast.
 */
package com.mivorio.dev445584.app1024500;

import android.widget.Toast;

final class UnableToGetInfoTask implements Runnable
{
	// ====== MEMBER ATTRIBUTES
	//
	final Audio585741 owner;
	
	// ====== CONSTRUCTORS
	//
	UnableToGetInfoTask(final Audio585741 activity)
	{
		owner=activity;
	}
	
	//====== OVERRIDDEN METHODS
	//
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
	}
}
