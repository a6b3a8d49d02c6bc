/*
 * Keeps one shared pair of single-thread executors, one for transfers and one for commands, each
 * with a queue of 15. Tasks on the same executor run one after another in posting order. While the
 * thread is busy and 15 tasks are queued, execute rejects the next task with
 * RejectedExecutionException.
 */
package com.dorsanor.app.btexplorer;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

final class TaskExecutor{
	private static  TaskExecutor instance = null;
	private ThreadPoolExecutor transferExecutor = null;
	private ArrayBlockingQueue<Runnable>  transferQueue = new ArrayBlockingQueue<Runnable>(15);
	private ThreadPoolExecutor commandExecutor = null;
	private ArrayBlockingQueue<Runnable>  commandQueue = new ArrayBlockingQueue<Runnable>(15);
	
	private TaskExecutor(){
		transferExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, transferQueue);
		commandExecutor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS, commandQueue);
	}
	
	static TaskExecutor getInstance(){
		if(instance == null){
			synchronized (TaskExecutor.class) {
				instance = new TaskExecutor();
			}
		}
		return instance;
	}
	
	void postTransfer(Runnable task){
		transferExecutor.execute(task);
	}
	
	void postCommand(Runnable task){
		commandExecutor.execute(task);
	}
}
