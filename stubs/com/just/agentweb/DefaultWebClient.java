/*
 * Stand-in for AgentWeb's DefaultWebClient (com.just.agentweb), written from the project's callers: only its
 * OpenOtherPageWays, the choice of whether links may open other apps. This stand-in never opens other apps,
 * so DISALLOW is the one way it has.
 */
package com.just.agentweb;

public class DefaultWebClient {

	public enum OpenOtherPageWays {
		DISALLOW
	}
}
