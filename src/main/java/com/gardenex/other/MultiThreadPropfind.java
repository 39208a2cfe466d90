/*
 * Times repeated remote metadata lookups made from several threads at once. main fills the static
 * settings from its arguments or built-in values and builds one account. For each of n threads it
 * then creates a separate SlagridWebdavRemoteFileSystem and submits a PropfindCaller to a
 * fixed-size pool. Each PropfindCaller reads the static m and filePath when it runs, so main must
 * set them before submitting. LoggerImpl sends the file system's internal log calls to this
 * class's java.util.logging logger.
 */
package com.gardenex.other;

import com.gardenex.javaclient.dto.EGardenexAccount;
import com.gardenex.javaclient.sync.webdav.SlagridWebdavRemoteFileSystem;
import com.gardenex.sync.InternalLogger;
import com.gardenex.sync.filesystem.RemoteFileSystem;
import com.gardenex.sync.webdav.WebdavException;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MultiThreadPropfind {
    /**
     * Shared by PropfindCaller, main and LoggerImpl.
     */
    private final static Logger logger = Logger.getLogger(MultiThreadPropfind.class.getName());

    /**
     * One worker makes m getFileMeta calls in sequence on its own file system and prints a start
     * line and a finish line with elapsed milliseconds for each call.
     */
    static class PropfindCaller implements Runnable {
        private RemoteFileSystem rfs;
        /**
         * Labels output as "instance.call", for example "Start 3.7" for worker 3, call 7.
         */
        private int instanceNo;

        public PropfindCaller(RemoteFileSystem rfs, int instanceNo) {
            this.rfs = rfs;
            this.instanceNo = instanceNo;
        }

        @Override
        public void run() {
            for (int i = 0; i < m; i++) {
                System.out
                        .println("Start " + instanceNo + "." + i);
                long t0 = System.currentTimeMillis();
                try {
                    rfs.getFileMeta(filePath);
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Exception in "
                            + instanceNo + "." + i, ex);
                }
                long t1 = System.currentTimeMillis();
                System.out.println("Finish " + instanceNo + "." + i
                        + "; exection time: " + (t1 - t0) + "ms");
            }
        }
    }

    private static String filePath = "/tmp";
    /**
     * Thread count, which is also the pool's core and maximum size.
     */
    private static int n = 10;
    /**
     * Number of getFileMeta calls each worker makes.
     */
    private static int m = 10;
    private static String password = "123";
    private static String login = "test";
    private static String domain = "localhost:8181";

    public static void main(String[] args) {

        // Without arguments these fixed values are taken.
        if (args.length == 0) {
            args = new String[]{"10", "10", "/", "sync.example", "demo_user", "PASSWORD_PLACEHOLDER"};
        }
        // Echoes each argument that is used, one per line.
        for (String arg : args) {
            System.out.println(arg);
        }
        // Arguments: threads, calls per thread, path, domain, login, password (cases fall through)
        switch (args.length) {
            // With 6 arguments every value is set; with 3, path, calls and threads are set.
            // Lengths 4, 5 or above 6 reach default and keep all defaults. A non-numeric count
            // makes parseInt throw, which ends main.
            case 6:
                domain = args[3];
                login = args[4];
                password = args[5];
            case 3:
                filePath = args[2];
            case 2:
                m = Integer.parseInt(args[1]);
            case 1:
                n = Integer.parseInt(args[0]);

                break;
            default:
                break;
        }
        // A single account is shared by every file system built below.
        EGardenexAccount account = new EGardenexAccount();
        account.setDomain(domain);
        account.setLogin(login);
        account.setPassword(password);
        account.setTrustInvalidCertificates(false);
        logger.info("Account created");
        // With core and maximum both n and a SynchronousQueue that holds nothing, each of the n
        // submits starts its own core thread. The 10-second keep-alive applies only to threads
        // above the core size, and there are none.
        ThreadPoolExecutor threadPool = new ThreadPoolExecutor(n, n, 10, TimeUnit.SECONDS, new SynchronousQueue<Runnable>());
        for (int i = 0; i < n; i++) {
            try {
                // Each worker gets its own file system instance. If the constructor throws
                // WebdavException, that worker is logged and skipped, so fewer than n workers may
                // run.
                SlagridWebdavRemoteFileSystem slagridWebdavRemoteFileSystem = new SlagridWebdavRemoteFileSystem(account, account.getLoginData(), null, new LoggerImpl(), null);
                threadPool.submit(new PropfindCaller(slagridWebdavRemoteFileSystem, i));
                logger.info("Submited task: " + i);
            } catch (WebdavException ex) {
                Logger.getLogger(MultiThreadPropfind.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
        // The submitted calls still run; then the workers end and the program exits.
        threadPool.shutdown();
    }

    /**
     * Maps d to FINE, e to SEVERE and w to WARNING, joining a tag and a message as "tag |
     * message". The exception-only forms log a null message. FINE records appear only if the
     * logging configuration lowers the level to FINE or below.
     */
    static class LoggerImpl implements InternalLogger {

        @Override
        public void d(String message) {
            logger.log(Level.FINE, message);
        }

        @Override
        public void d(String tag, String message) {
            logger.log(Level.FINE, tag + " | " + message);
        }

        @Override
        public void d(String message, Exception exception) {
            logger.log(Level.FINE, message, exception);
        }

        @Override
        public void d(Exception exception) {
            logger.log(Level.FINE, null, exception);
        }

        @Override
        public void d(String tag, String message, Exception exception) {
            logger.log(Level.FINE, tag + " | " + message, exception);
        }

        @Override
        public void e(String message) {
            logger.log(Level.SEVERE, message);
        }

        @Override
        public void e(String tag, String message) {
            logger.log(Level.SEVERE, tag + " | " + message);
        }

        @Override
        public void e(String message, Exception exception) {
            logger.log(Level.SEVERE, message, exception);
        }

        @Override
        public void e(Exception exception) {
            logger.log(Level.SEVERE, null, exception);
        }

        @Override
        public void e(String tag, String message, Exception exception) {
            logger.log(Level.SEVERE, tag + " | " + message, exception);
        }

        @Override
        public void w(String message) {
            logger.log(Level.WARNING, message);
        }

        @Override
        public void w(String tag, String message) {
            logger.log(Level.WARNING, tag + " | " + message);
        }

        @Override
        public void w(String message, Exception exception) {
            logger.log(Level.WARNING, message, exception);
        }

        @Override
        public void w(Exception exception) {
            logger.log(Level.WARNING, null, exception);
        }

        @Override
        public void w(String tag, String message, Exception exception) {
            logger.log(Level.WARNING, tag + " | " + message, exception);
        }
    }
}
