/*
 * Answers the premium-upgrade callback by always returning false.
 */
package com.pritator.fragment

class FollowMemberUpgradeListener : InappVerifyFragment.OnUpgradeToPremium {
    override fun onUpgradeToPremium(): Boolean {
        return false
    }
}
