/*
 * Runs submitted tasks one at a time, in submission order, on one worker thread that is created on
 * demand and ends itself after 10 seconds with an empty queue. The tasks list's monitor guards the
 * shared state: execute queues a task and starts or wakes the worker, the worker takes tasks from
 * the front and runs each outside the lock, and shutdown stops the worker while leaving unrun
 * tasks queued for resume.
 */
package com.xj.anylogic.engine.internal.support;

import java.util.LinkedList;

/**
 * 在单个工作线程上按提交顺序依次运行任务的执行器。
 */
public final class SerialExecutor {
    final String name;
    final int priority;
    final boolean daemon;
    final int state;
    /**
     * Pending tasks, and also the monitor used for wait and notify between submitters, shutdown
     * and the worker.
     */
    final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
    /**
     * Null while no worker thread runs; the worker clears it itself before exiting, which lets
     * startWorker create a fresh one.
     */
    Thread worker = null;
    boolean shutdown = false;
    static private final int STOP = 0;
    static private final int WAIT = 1;
    static private final int TIMED_WAIT = 2;
    /**
     * 构造串行执行器；空闲一段时间后工作线程自行结束，有新任务时再重新创建。
     * <P>
     * 注意：被关闭后，可通过调用 {@code resume} 重新激活，队列中未运行的任务会保留。
     * 
     * @param name     工作线程名称
     * @param priority 工作线程优先级
     * @param daemon   未使用；工作线程总是后台线程
     */
    public SerialExecutor(String name,int priority,boolean daemon){
        this(name,priority,true,TIMED_WAIT);
    }
    /**
     * 构造串行线程池。
     * 
     * @param name     工作线程名称
     * @param priority 工作线程优先级
     * @param daemon   是否为后台线程
     */
    private SerialExecutor(String name,int priority,boolean daemon,int state){
        this.name = name;
        this.priority = priority;
        this.daemon = daemon;
        this.state = state;
    }
    /**
     * 添加任务至任务线程队列。
     * <P>
     * 线程池关闭后依旧可提交任务，但其可能永不运行。
     * 
     * @param task 任务
     */
    public final void execute(Runnable task){
        // The task is queued even after shutdown, where it waits for resume. Otherwise startWorker
        // either creates a thread or notifies the idle one.
        synchronized(tasks){
            tasks.add(task);
            if(shutdown == true) return;
            startWorker();
        }
    }
    /**
     * 启动工作线程，或唤醒已有的工作线程。
     */
    private void startWorker(){
        synchronized(tasks){
            if(worker == null){
                worker = new Worker();
                worker.setDaemon(daemon);
                worker.setPriority(priority);
                worker.start();
            }else{
                tasks.notify();
            }
        }
    }
    /**
     * 关闭串行线程池，工作线程不再运行队列中的任务。
     * 
     * @param sync 是否阻塞至工作线程终止
     */
    public final void shutdown(boolean sync){
        if(shutdown == true) return;
        synchronized(tasks){
            if(shutdown == true) return;
            shutdown = true;
            // Wakes an idle worker so it sees the flag and exits; with sync, the caller then
            // waits, releasing the monitor, until the worker clears worker and notifies.
            tasks.notify();
            if(sync == true){
                try{
                    while(worker != null) tasks.wait();
                }catch(InterruptedException ex){
                    Thread.currentThread().interrupt();
                }
            }
        }
    }
    /**
     * 复原线程池为可运行任务状态。
     */
    public final void resume(){
        if(shutdown == false) return;
        synchronized(tasks){
            if(shutdown == false) return;
            shutdown = false;
            // A thread starts only if queued tasks remain; with an empty queue the next execute
            // starts one.
            if(tasks.isEmpty() == false) startWorker();
        }
    }
    /**
     * 工作线程。
     */
    private final class Worker extends Thread {
        private SerialExecutor owner = SerialExecutor.this;
        private Worker(){
            super(name);
            this.setPriority(priority);
            this.setDaemon(daemon);
        }
        @Override
        public final void run(){
            while(true){
                Runnable task = null;
                synchronized(owner.tasks){
                    while(owner.tasks.isEmpty() && owner.shutdown == false){
                        switch(owner.state){
                            case STOP:
                                owner.worker = null;
                                owner.tasks.notify();
                                return;
                            case WAIT:
                                try{
                                    owner.tasks.wait();
                                }catch(InterruptedException ex){
                                    // ignore
                                }
                                break;
                            case TIMED_WAIT:
                                try{
                                    // Idle timeout: after 10 seconds with an empty queue the
                                    // worker clears worker and ends, so an idle executor holds no
                                    // thread. A wake that finds work breaks out and rechecks the
                                    // loop.
                                    owner.tasks.wait(10000L);
                                    if(owner.tasks.isEmpty() == false) break;
                                    owner.worker = null;
                                    owner.tasks.notify();
                                    return;
                                }catch(InterruptedException ex){
                                    // ignore
                                }
                                break;
                            default:
                                throw new IllegalStateException();
                        }
                    }
                    // Shutdown is checked before a task is taken, so tasks still queued stay
                    // queued.
                    if(owner.shutdown == true){
                        owner.worker = null;
                        owner.tasks.notify();
                        return;
                    }
                    task = owner.tasks.removeFirst();
                }
                // The task runs outside the monitor, so execute and shutdown are not blocked by
                // it; a throwing task is reported and the loop continues with the next task.
                try{
                    task.run();
                }catch(Throwable ex){
                    ErrorReporter.report(ex);
                    System.err.println(String.format(Messages.TASK_FAILED_FORMAT,owner.name));
                    ex.printStackTrace();
                }
            }
        }
    }
}
