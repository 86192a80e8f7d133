/**
 * Parses a binary asset into groups of resource entries: a leading unsigned byte gives the group
 * count, and each group holds an unsigned entry-count byte, two ignored bytes, then that many
 * big-endian 4-byte ids. An id of -1 leaves its slot null instead of creating a ResourceEntry.
 */
public final class SectionTable {

    public SectionTable(int resId, Renderer renderer) {
        byte resData[] = GameView.loadAsset(resId);
        int pos = 0;
        int groupCount = resData[pos++] & 0xFF;
        sections = new SectionGroup[groupCount];
        for(int groupIdx = 0; groupIdx < groupCount; groupIdx++) {
            int secEntries = resData[pos++] & 0xFF;
            // two bytes skipped after the entry count
            pos++;
            pos++;
            ResourceEntry secResources[] = new ResourceEntry[secEntries];
            for(int secRes = 0; secRes < secEntries; secRes++)
            {
                int secResId;
                if((secResId = (resData[pos++] << 24) | ((resData[pos++] & 0xFF) << 16) | ((resData[pos++] & 0xFF) << 8) | (resData[pos++] & 0xFF)) != -1) secResources[secRes] = new ResourceEntry(secResId);
            }

            sections[groupIdx] = new SectionGroup(secResources);
        }

    }

    final SectionGroup sections[];
}
