/*
 * Holds string constants that serve as default names for ESB controllers and actions.
 */
package com.cytetor.esb.constant;

public class HelpESBConstant {

	/**
	 * ESB模块下Controller默认注入名称
	 */
	public static final String HELP_ESB_CONTROLLER_DEFAULT = "HELP_ESB_CONTROLLER_DEFAULT";
	
	public static final String HELP_ESB_ACTION_DEFAULT = "HELP_ESB_ACTION_DEFAULT";
}
