/*
 * Throttles a caller to at most 15 permitted runs per one-minute window and sleeps the calling
 * thread for a random 1 to 5 seconds on every check. executeContinuously first restarts the window
 * when more than 60000 ms have passed since it began, then always sleeps, then grants or refuses a
 * slot. The window restarts lazily on the first call after it expires rather than on a timer. The
 * counters are not synchronized, so one instance should be driven from a single thread.
 */
package com.caldalor.zbj.service;

import java.util.Random;

public class RandomRateLimiter {
    private long startTime;
    private int maxExecutions;
    private int executeCount;
    private Random random;

    public RandomRateLimiter() {
        startTime = System.currentTimeMillis();
        maxExecutions = 15; // 默认限制每分钟执行15次
        executeCount = 0;
        random = new Random();
    }

    public boolean executeContinuously() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - startTime > 60000) { // 判断是否已经超过一分钟
            startTime = currentTime; // 重置起始时间
            executeCount = 0; // 重置执行次数
            System.out.println("\u5df2\u7ecf\u8d85\u8fc7\u4e00\u5206\u949f\uff0c\u5219\u91cd\u7f6e\u6267\u884c\u6b21\u6570\u548c\u8d77\u59cb\u65f6\u95f4");
        }

        // 等待1秒到5秒之间的随机时间
        waitRandomTime();

        // Example: the 16th call within the same window still sleeps but returns false. A refused
        // call consumes no slot, so refusals continue until a call arrives more than 60000 ms
        // after the window began.
        if (executeCount < maxExecutions) {
            executeCount++; // 执行一次
            return true;
        } else {
            return false; // 不执行任务，等待
        }
    }

    private void waitRandomTime() {
        try {
            // 生成 1.0 到 5.0 之间的随机数
            double randomTime = 1 + random.nextDouble() * (5.0 - 1);
            // 转换为毫秒为单位
            long sleepTime = (long) (randomTime * 1000);
            // For example, nextDouble 0.5 gives 1 + 0.5*4 = 3.0, so the wait is 3000 ms. An
            // interrupt is logged and kept on the thread for its caller.
            Thread.sleep(sleepTime);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        }

    }

    /**
     * Demo entry point: a single call sleeps 1 to 5 seconds and returns true.
     */
    public static void main(String[] args) {
        RandomRateLimiter limiter = new RandomRateLimiter();
        limiter.executeContinuously();
    }
}
