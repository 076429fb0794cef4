/*
 * Keeps a fixed pool of worker threads that are created up front and reused. Each ManagedThread
 * runs a loop: it clears its task, puts itself on the shared available list and waits on its
 * monitor until start hands it a new task. fork takes a whole batch of idle workers off that list
 * or none, and release stops every worker. The task field doubles as the busy flag, null meaning
 * idle, and every change to it is made while holding that worker's monitor.
 */
package at.garnorio.solver;

import java.util.LinkedList;

public final class ThreadManager {

	private ManagedThread threads[];
	private LinkedList<ManagedThread> availableThreads;
	
	public ThreadManager(int threads) {
		assert threads >= 0;
		
		this.availableThreads = new LinkedList<>();
		
		this.threads = new ManagedThread[threads];
		for (int i = 0; i < this.threads.length; i++) {
			this.threads[i] = new ManagedThread();
		}
	}
	
	public void release() {
		for (int i = 0; i < this.threads.length; i++) {
			this.threads[i].stop();
		}
	}
	
	private void addAvailable(ManagedThread mt) {
		synchronized (this.availableThreads) {
			this.availableThreads.addFirst(mt);
		}
	}
	
	/**
	 * Reads the size without the lock; fork uses it as a cheap pre-check and repeats it under the
	 * lock before removing anything.
	 */
	private boolean canFork(int count) {
		return this.availableThreads.size() >= count; 
	}
	
	/**
	 * Returns count workers, or null if fewer are idle; it never hands out part of a batch.
	 * Workers are added at the front and taken from the back, so the one idle longest goes first.
	 * A forked worker rejoins the list only after it finishes a task passed to start.
	 */
	public ManagedThread[] fork(int count) {
		if (canFork(count)) {
			synchronized (this.availableThreads) {
				if (canFork(count)) {
					ManagedThread mt[] = new ManagedThread[count];
					
					for (int i = 0; i < count; i++)
						mt[i] = this.availableThreads.removeLast();
					
					return mt;
				}
			}
		}
		
		return null;
	}
	
	public class ManagedThread {
		
		private final Object monitor = new Object();
		
		private Runnable runner;
		
		private volatile Runnable runnable;
		private Thread thread;
		
		private ManagedThread() {
			this.runner = new Runnable() {
				@Override
				public void run() {
					while (true) {
						synchronized (monitor) {
							// Clears any interrupt left over from a task or from interrupt(), so
							// it cannot end the wait below at once; only an interrupt that arrives
							// while idle stops the worker.
							Thread.interrupted();
							
							// Marks the worker idle and wakes the constructor or stop, both of
							// which wait for this.
							runnable = null;
							monitor.notifyAll();
							
							ThreadManager.this.addAvailable(ManagedThread.this);
							
							// Loops so a spurious wakeup does not run a null task.
							while (runnable == null) {
								try {
									monitor.wait();
								} catch (InterruptedException e) {
									// Clearing thread makes later start and stop calls throw.
									thread = null;
									return;
								}
							}
						}
						
						
						try {
							// Runs outside the monitor, so interrupt and stop can take the lock
							// while the task runs.
							runnable.run();
						} catch (RuntimeException | Error e) {
							// A failing task does not end the worker, which goes back to idle as
							// after any other task.
							e.printStackTrace();
						}
					}
				}
			};
			
			synchronized (this.monitor) {
				// dummy runnable; the worker clears it and notifies once it is ready
				this.runnable = new Runnable() {
					@Override
					public void run() { }
				};
				
				this.thread = new Thread(this.runner);
				this.thread.start();
				
				// The new thread cannot enter the monitor until this wait releases it, so its
				// notify cannot be missed.
				try {
					this.monitor.wait();
				} catch (InterruptedException e) { }
			}			
		}

		public void start(Runnable runnable) {
			synchronized (this.monitor) {
				if (this.thread == null)
					throw new IllegalAccessError("Thread already terminated");
				if (this.runnable != null)
					throw new IllegalAccessError("A runnable is already running on this managed thread");
				
				this.runnable = runnable;
				this.monitor.notifyAll();
			}
		}
		
		private void stop() {
			// A caller's interrupt would end every wait below at once, so it is only restored at
			// the end.
			boolean interrupted = false;
			Thread thread;
			synchronized (this.monitor) {
				thread = this.thread;

				if (this.thread == null)
					throw new IllegalAccessError("Thread already terminated");

				// Interrupts the running task until the worker is back to idle; each wait releases
				// the monitor so the worker can clear its task.
				while (this.runnable != null) {
					this.thread.interrupt();
					try {
						this.monitor.wait();
					} catch (InterruptedException e) {
						interrupted = true;
					}
				}
			
				// The worker is now waiting while idle, so this interrupt makes it leave its loop.
				this.thread.interrupt();
			}
			
			if (thread != null) {
				try {
					// Joins outside the monitor, because the interrupted worker must reacquire it
					// before it can exit.
					thread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}
			if (interrupted)
				Thread.currentThread().interrupt();
		}
		
		/**
		 * Interrupts only if the given task is the one now set, so a request for an earlier task
		 * does not hit a later, different one.
		 */
		public void interrupt(Runnable runnable) {
			if (runnable == null)
				throw new IllegalArgumentException("runnable null");

			synchronized (this.monitor) {
				if (this.runnable == runnable) {
					this.thread.interrupt();
				}
			}
		}
	}
	
}
