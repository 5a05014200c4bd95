/*
 * Runs commands on a thread pool and delivers their outcomes back through a Handler. sendCommand
 * registers a command as active, gives it the shared handler and submits it. When the command
 * reports, its message reaches CommandsHandler, which drops it from the active list and calls its
 * callback. A repeat of an active command is folded into the running one by moving its callback
 * over. sharedManager lazily creates one instance, whose handler binds to the looper of the thread
 * that first calls it.
 */
package com.cynovel.staroeradio.commands;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CommandManager {

	private static CommandManager s_sharedCommandManager = null;
	
	private LinkedBlockingQueue<Runnable> m_commandsQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * With an unbounded queue, ThreadPoolExecutor starts no threads past the core size, so at most
	 * five commands run at once and the rest wait in m_commandsQueue.
	 */
	private ExecutorService m_executor = new CustomThreadPoolExecutor(5, 100, 50000000000L, TimeUnit.MILLISECONDS, m_commandsQueue);
	
	private HashMap<Object, Object> futuresMap = new HashMap<Object, Object>();
	/**
	 * Commands submitted and not yet reported or cancelled; matching uses each command's equals.
	 */
	private ArrayList<CommandBase> activeCommands = new ArrayList<CommandBase>();
	
	private CommandsHandler m_commandsHandler;
	
	public CommandManager() {
		Log.w("TEST", "Init commandmanager");
		m_commandsHandler = new CommandsHandler();		
	}
	
	public static CommandManager sharedManager() {
		if (s_sharedCommandManager == null) {
			s_sharedCommandManager = new CommandManager();
		}
		return s_sharedCommandManager;
	}
	
	/**
	 * With needSend false, the command runs on the calling thread without tracking or a future,
	 * but it still reports through the handler.
	 */
	public void sendCommand(CommandBase command, boolean needSend) {
		if (activeCommands.contains(command)) {
			for (CommandBase activeCommand : activeCommands) {
				if (activeCommand.equals(command)) {
					activeCommand.sync(command);
					break;
				}
			}
			return;
		}
		if (needSend) {
			activeCommands.add(command);
			command.setHandler(m_commandsHandler);
			Future<?> future = null;
			try {
				future = m_executor.submit(command);
			} catch (Exception e) {
				Log.w("TEST", "Exception: " + e.getLocalizedMessage());
			}
			
			Log.w("TEST", "Queue count: " + m_commandsQueue.size());
			// A future is kept only while it is still pending. A command that has already finished
			// keeps none, so it cannot be cancelled and never counts as cancelled.
			if (!future.isDone()) {
				command.setFuture(future);
			}
		} else {
			command.setHandler(m_commandsHandler);
			command.run();
		}
	}
	
	/**
	 * Only a pending future is cancelled, and the command is then dropped from the active list.
	 * Because the future then reports cancelled, the command posts no outcome and its callback is
	 * never called.
	 */
	public void cancelCommand(CommandBase command) {
		if (command.future() != null && !command.future().isDone()) {
			command.future().cancel(true);
			activeCommands.remove(command);
		}
	}
	
	/**
	 * Handles outcome messages: msg.what selects the callback method and msg.obj is the command.
	 */
	public static class CommandsHandler extends Handler {

		public static final int COMMANDS_HANDLER_MESSAGE_SUCCEDED = 1;
		public static final int COMMANDS_HANDLER_MESSAGE_FAILED = 2;
		public static final int COMMANDS_HANDLER_MESSAGE_CANCELLED = 3;
		
		@Override
		public void handleMessage(Message msg) {
			CommandBase command = (CommandBase)msg.obj;
			// The command is removed before its callback runs, so the callback can send an equal
			// command and have it submitted anew.
			CommandManager.sharedManager().activeCommands.remove(command);
			if (command.callback() == null) {return;}
            switch(msg.what) {
            case COMMANDS_HANDLER_MESSAGE_SUCCEDED:
            	Log.w("TEST", "received message: succeded");
            	command.callback().commandSucceded(command);
                break;
            case COMMANDS_HANDLER_MESSAGE_FAILED:
            	Log.w("TEST", "received message: failed"); 
            	command.callback().commandFailed(command);
                break;
            case COMMANDS_HANDLER_MESSAGE_CANCELLED:
            	Log.w("TEST", "received message: cancelled");
            	command.callback().commandCancelled(command);
                break;
            }
		}
    } 
	
    /**
     * Logs the active thread count before and after each command.
     */
    private class CustomThreadPoolExecutor extends ThreadPoolExecutor {
		  public CustomThreadPoolExecutor(int corePoolSize, int maximumPoolSize,long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue){
		    super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue);
		  }
		  @Override
		  protected void beforeExecute(Thread t, Runnable r) {
		    super.beforeExecute(t, r);
	    	Log.w("TEST", "before execute: commands count: " + this.getActiveCount());
		  }
		  
		  @Override
		  protected void afterExecute(Runnable r, Throwable t) {
		    super.afterExecute(r, t);
	    	Log.w("TEST", "after execute: commands count: " + this.getActiveCount());
		  }
	}    
}
