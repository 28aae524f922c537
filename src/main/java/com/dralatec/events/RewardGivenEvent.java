/*
 * Posted by RewardStorage after a reward's given counter goes up by one.
 */
package com.dralatec.events;

public class RewardGivenEvent {

    public final String RewardId;

    public RewardGivenEvent(String rewardId) {
        RewardId = rewardId;
    }
}
