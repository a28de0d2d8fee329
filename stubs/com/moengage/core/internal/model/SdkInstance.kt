// Stand-in for the vendor SDK (com.moengage), which no registry here serves: only the members that the
// project's com.moengage files call, written from those callers.
package com.moengage.core.internal.model

import com.moengage.core.internal.logger.Logger

/** One SDK instance, known by its app id. */
public class SdkInstance(public val appId: String) {
    public val logger: Logger = Logger("MoE_$appId")
}
