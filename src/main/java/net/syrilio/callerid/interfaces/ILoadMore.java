/*
 * A one-method callback interface; implementers supply onLoadMore, which takes no arguments and
 * returns nothing.
 */
package net.syrilio.callerid.interfaces;

public interface ILoadMore {
    void onLoadMore();
}
