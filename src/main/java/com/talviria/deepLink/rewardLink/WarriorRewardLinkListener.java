package com.talviria.deepLink.rewardLink;

/**
 * Replies of the reward link: the award info (state, or server code, and its text), and the
 * state after receiving it.
 */
public interface WarriorRewardLinkListener
{
	void onRequestRewarded(int code, String desc);

	void onGetRewared(int state);
}
