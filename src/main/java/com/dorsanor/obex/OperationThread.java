/*
 * Runs a request handler's onPut or onGet for one operation on a new thread and keeps the int it
 * returns. The result is -1 until the handler finishes, and it is volatile so the thread that
 * started the run can poll it.
 */
package com.dorsanor.obex;

import jsr82.obex.ObexRequestHandler;

final class OperationThread implements Runnable {

	private volatile int result = -1;

	private ObexRequestHandler target = null;
	private ObexOperation request = null;
	
	private int mode = 0;
	
	void startPut(ObexRequestHandler target, ObexOperation request) {
		this.target = target;
		this.request = request;
		
		// mode selects the handler call in run; target, request and mode must all be set before
		// the thread starts.
		this.mode = 1;
		
		resetResult();
		new Thread(this).start();
	}
	
	void startGet(ObexRequestHandler target, ObexOperation request) {
		this.target = target;
		this.request = request;
		
		this.mode = 2;
		
		resetResult();
		new Thread(this).start();
	}
	
	int getResult() {
		return result;
	}
	
	private void resetResult() {
		result = -1;
	}
	
	@Override
	public void run() {
		switch (mode) {
			case 1 : 
				result = target.onPut(request);
				break;
			case 2 : 
				Thread.yield();
				result = target.onGet(request);
				break;
			default :
				break;
		}
	}
}
