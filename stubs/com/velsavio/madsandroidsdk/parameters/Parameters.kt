// Stand-in parameter types of the MAds ad SDK (an ad service, not rebuilt here).
package com.velsavio.madsandroidsdk.parameters

class AdLoadParameters

class AdShowParameters private constructor(val entryPointId: String?, val rewardToken: Map<String, String>?) {
    class Builder {
        private var entryPointId: String? = null
        private var rewardToken: Map<String, String>? = null
        fun setEntryPointId(entryPointId: String?) = apply { this.entryPointId = entryPointId }
        fun setRewardToken(rewardToken: Map<String, String>?) = apply { this.rewardToken = rewardToken }
        fun build() = AdShowParameters(entryPointId, rewardToken)
    }
}
