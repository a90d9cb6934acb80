/*
 * Registers itself as MobileActivity.me before the parent onCreate runs, then calls an empty setup
 * hook.
 */
package com.fenbedor.app;

import android.os.Bundle;

public class Main extends MobileActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		MobileActivity.me = this;
		
		super.onCreate(savedInstanceState);
		
		initActivityConversation();
	}

	private void initActivityConversation() {
		
	}

}
