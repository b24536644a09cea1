/*
 * Lookup callback bound to one item: a result goes to owner.showTrackInfo together with that item,
 * while an error shows nothing and can only record the item's URI in owner.lastBadHtml.
 */
package com.mivorio.dev455392.app680765;

final class ShoutcastLookupListener implements ShoutcastInfoTask.ResultListener {
    final Audio239885 owner;
    final AudioItem item;

    ShoutcastLookupListener(Audio239885 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo lookupResult) {
        owner.showTrackInfo(item, lookupResult);
    }

    @Override
    public final void onError(String htmlStatusCode, int lookupFlags) {
        // Only flags -3 and -1 mark the stream in lastBadHtml; any other error is dropped.
        if (lookupFlags == -3 || lookupFlags == -1) {
            owner.lastBadHtml = item.uri;
        }
    }
}
