/*
 * Lazily created singleton that runs one registered callback repeatedly on its own scheduler
 * thread, and another as one-off tasks on a fixed pool of ten threads. Call setDealImpl before
 * startTime or useThread, because each task reads its callback only when it runs and throws if
 * that callback is null.
 */
package com.dorsazo.factorymode.utils;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class TimeAndThreadUtil {

    /**
     * 每隔一段时间处理一件事件,或在线程池中处理耗时的事件
     */

    private static volatile TimeAndThreadUtil sTimeAndThreadUtil = null;
    private ThreadPoolExecutor mExecutor;
    private ThreadDealImpl mThreadDeal;
    private TimeDealDetectionImpl mTimeDealDetection;
    private ScheduledThreadPoolExecutor mTimeExecutor;

    /**
     * Double-checked locking on the volatile field creates one shared instance, but the public
     * constructor lets callers make more.
     */
    public static TimeAndThreadUtil getInstance(){
        if (sTimeAndThreadUtil == null){
            synchronized (TimeAndThreadUtil.class){
                if (sTimeAndThreadUtil == null){
                    sTimeAndThreadUtil = new TimeAndThreadUtil();
                }
            }
        }

        return sTimeAndThreadUtil;
    }

    public TimeAndThreadUtil(){
        // Ten fixed threads and a queue of 128: once ten tasks are running and 128 are waiting,
        // execute throws RejectedExecutionException.
        mExecutor = new ThreadPoolExecutor(10, 10, 1, TimeUnit.SECONDS,
                new LinkedBlockingDeque<Runnable>(128));
    }

    /**
     * @param time
     * @param thread
     * 设置需要处理的事情
     */
    public void setDealImpl(TimeDealDetectionImpl time, ThreadDealImpl thread){
        mTimeDealDetection = time;
        mThreadDeal        = thread;
    }

    /**
     * @param time
     * 当前需要处理的事件
     */
    public void startTime(int time){
        // Each call creates a new scheduler and overwrites the field, so stopTime reaches only the
        // latest one. The period is in milliseconds and the first run starts at once. An exception
        // thrown by the callback cancels all later runs.
        mTimeExecutor = new ScheduledThreadPoolExecutor(1,
                new BasicThreadFactory.Builder().daemon(false).namingPattern("time").build());
        mTimeExecutor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                if (mTimeDealDetection == null) {
                    throw new NullPointerException("TimeDealDetectionImpl interface is null");
                }
                mTimeDealDetection.dealDetection();
            }
        }, 0, time, TimeUnit.MILLISECONDS);
    }

    /**
     * 停止处理时间
     */
    public void stopTime(){
        if (mTimeExecutor != null){
            // shutdownNow interrupts any run in progress, and clearing the field makes repeated
            // calls do nothing.
            mTimeExecutor.shutdownNow();
            mTimeExecutor = null;
        }
    }

    /**
     * 当前需要处理的事件
     */
    public void useThread(){
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                if (mThreadDeal == null){
                    throw new NullPointerException("ThreadDealImpl interface is null");
                }
                mThreadDeal.dealThread();
            }
        });
    }

    /**
     * 处理时间的接口
     */
    public interface TimeDealDetectionImpl{
        void dealDetection();
    }

    /**
     * 处理耗时较长的接口
     */
    public interface ThreadDealImpl{
        void dealThread();
    }
}
