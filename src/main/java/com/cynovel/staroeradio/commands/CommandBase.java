/*
 * Unit of work that CommandManager runs on its executor and reports back through its handler. run
 * does nothing here; work in an overriding run reports its outcome with one of the protected
 * methods. Each of these posts the command to the handler set by sendCommand, where its
 * CommandCallback is invoked. The future stored by the manager lets the command be cancelled, and
 * a cancelled command posts nothing.
 */
package com.cynovel.staroeradio.commands;

import java.util.concurrent.Future;

public class CommandBase implements Runnable {

	private Future<?> m_future;
	private CommandManager.CommandsHandler m_handler;
	private CommandCallback m_callback;

	public CommandBase() {
		
	}
	
	public CommandBase(CommandCallback callback) {
		m_callback = callback;
	}
	
	public Future<?> future() {
		return m_future;
	}
	
	public void setFuture(Future<?> future) {
		m_future = future;
	}
	
	/**
	 * Needs the future stored by sendCommand; cancelling it also silences all later reports.
	 */
	public void cancellCommand(boolean mayInterruptIfRunning) {
		m_future.cancel(mayInterruptIfRunning);
	}
	
	public boolean isCancelled() {
		if (m_future != null) {
			return m_future.isCancelled();
		} else {
			return false;
		}
	}
	
	public void setHandler(CommandManager.CommandsHandler handler) {
		m_handler = handler;
	}
	
	public CommandCallback callback() {
		return m_callback;
	}
	
	public void setCallback(CommandCallback callback) {
		m_callback = callback;
	}

	/**
	 * Takes over the callback of an equal command sent while this one is active, so only the
	 * latest requester hears the outcome.
	 */
	public void sync(CommandBase command) {
		setCallback(command.callback());
	}
	
	@Override
	public void run() {

	}
	
	/**
	 * Posts nothing if the future was cancelled; a command that ends before sendCommand has stored
	 * its future counts as not cancelled. Needs the handler set by sendCommand.
	 */
	protected void commandSucceded() {
		if (isCancelled()) {return;}
		m_handler.obtainMessage(CommandManager.CommandsHandler.COMMANDS_HANDLER_MESSAGE_SUCCEDED, this).sendToTarget();
	}
	
	protected void commandFailed() {
		if (isCancelled()) {return;}
		m_handler.obtainMessage(CommandManager.CommandsHandler.COMMANDS_HANDLER_MESSAGE_FAILED, this).sendToTarget();
	}
	
	protected void commandCancelled() {
		if (isCancelled()) {return;}
		m_handler.obtainMessage(CommandManager.CommandsHandler.COMMANDS_HANDLER_MESSAGE_CANCELLED, this).sendToTarget();
	}
}
