/**
 * Wraps a ResourceEntry array, keeping the constructor's array reference itself rather than a
 * copy.
 */
public final class SectionGroup {

    public SectionGroup(ResourceEntry entries[]) {
        this.entries = entries;
    }

    final ResourceEntry entries[];
}
