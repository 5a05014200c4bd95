/*
 * Outcome notifications that CommandsHandler delivers on its thread, each given the command that
 * finished.
 */
package com.cynovel.staroeradio.commands;

public interface CommandCallback {
	public void commandSucceded(CommandBase command);
	public void commandFailed(CommandBase command);
	public void commandCancelled(CommandBase command);
}
