/*
 * Value type that pairs a report level before a Kotlin version with a report level after it. The
 * secondary constructor uses the same level for both, and equality, hashing and text cover all
 * three fields.
 */
package nullability

import kotlin.reflect.jvm.internal.impl.load.java.ReportLevel

class NullabilityAnnotationsStatus(
    public val reportLevelBefore: ReportLevel,
    public val sinceVersion: KotlinVersion?,
    public val reportLevelAfter: ReportLevel
) {
    /**
     * The version defaults to 1.0.0, so DEFAULT is STRICT both before and after 1.0.0.
     */
    constructor(reportLevelBefore: ReportLevel, sinceVersion: KotlinVersion? = KotlinVersion(1, 0, 0)) : this(
        reportLevelBefore, sinceVersion, reportLevelBefore
    )

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is NullabilityAnnotationsStatus) return false
        if (reportLevelBefore != other.reportLevelBefore) return false
        if (sinceVersion != other.sinceVersion) return false
        if (reportLevelAfter != other.reportLevelAfter) return false
        return true
    }

    override fun hashCode(): Int {
        var result = reportLevelBefore.hashCode()
        // A null version contributes 0 to the hash, matching equals, which treats two null
        // versions as equal.
        result = 31 * result + (sinceVersion?.hashCode() ?: 0)
        result = 31 * result + reportLevelAfter.hashCode()
        return result
    }

    override fun toString(): String {
        return "JavaNullabilityAnnotationsStatus(reportLevelBefore=$reportLevelBefore, " +
                "sinceVersion=$sinceVersion, reportLevelAfter=$reportLevelAfter)"
    }

    companion object {
        public val DEFAULT: NullabilityAnnotationsStatus = NullabilityAnnotationsStatus(ReportLevel.STRICT)
    }
}
