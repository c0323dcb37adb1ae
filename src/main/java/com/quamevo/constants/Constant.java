/*
 * Holds two string constants: a short game-name suffix and the base URL for login requests.
 */
package com.quamevo.constants;

public final class Constant {
	
	/**
	 * 游戏简化名
	 */
	public static final String GAME_NAME_SIMPLE = ".hjsg";

	/** UC登陆URL */
	public static final String UC_URL = "http://uc2.game.studio.example/index.php?";
	
}
