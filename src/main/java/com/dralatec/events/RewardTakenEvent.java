/*
 * Posted by RewardStorage after a reward is taken; the counter never drops below zero.
 */
package com.dralatec.events;

public class RewardTakenEvent {

    public final String RewardId;

    public RewardTakenEvent(String rewardId) {
        RewardId = rewardId;
    }
}
