/*
 * Runs without end: the main thread keeps putting new keys with the two-argument put while a
 * second thread keeps printing the map's size.
 */
package org.zenrovel.concurrent;

public class TimeoutMapNanoExample {
    public static void main(String[] args) throws InterruptedException {
        TimeoutConcurrentHashMap<String, String> timeoutMap = new TimeoutConcurrentHashMap<>(1000000000L);
        long n=0;
        var t = new Thread(() -> {
            while(true) {
                System.out.println(timeoutMap.size());
            }
        });
        t.start();
        while(true) {
            timeoutMap.put("key" + n,"value1");
            n++;
        }
    }
}
