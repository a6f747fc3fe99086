/*
 * Lazily builds one process-wide leader detector on first use and forwards isLeader and register
 * to it. Double-checked locking creates it once. If the factory throws, the error is logged and a
 * SimpleLeaderStatusDetector is used instead.
 */
package com.vellelia.distro.tech.yigosupport.extension.coordinate;

import com.vellelia.distro.tech.commons.basis.coordinate.impl.SimpleLeaderStatusDetector;
import com.vellelia.distro.tech.commons.basis.coordinate.intf.ILeaderStatusDetector;
import com.vellelia.distro.tech.commons.basis.coordinate.intf.ILeaderStatusDetectorFactory;
import com.vellelia.distro.tech.commons.basis.coordinate.struct.LeaderStatusConfig;
import com.vellelia.distro.tech.yigosupport.extension.coordinate.impl.YigoLeaderStatusDetectorFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LeaderStatusDetectors {

    private LeaderStatusDetectors() {
    }

    /**
     * Volatile so the unlocked first check in detector() sees a fully built object once another
     * thread has assigned it.
     */
    private static volatile ILeaderStatusDetector detector;

    private static final Logger log = LoggerFactory.getLogger(LeaderStatusDetectors.class);

    private static ILeaderStatusDetector detector() {
        if (detector == null) {
            synchronized (LeaderStatusDetectors.class) {
                // A second check inside the lock keeps threads that queued on the lock from
                // creating another detector.
                if (detector == null) {
                    try {
                        ILeaderStatusDetectorFactory factory = new YigoLeaderStatusDetectorFactory();
                        detector = factory.create();
                    } catch (Exception e) {
                        log.error("LeaderStatusDetector 初始化失败,使用回退实现!", e);
                        detector = new SimpleLeaderStatusDetector();
                    }
                }
            }
        }
        return detector;
    }

    public static boolean isLeader(String bizTag) {
        return detector().isLeader(bizTag);
    }

    public static void register(String key, LeaderStatusConfig config) {
        detector().register(key, config);
    }

}
