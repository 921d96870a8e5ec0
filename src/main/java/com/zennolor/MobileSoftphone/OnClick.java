/*
 * Declares a friend-click notification and adding or removing Dtmfpad observers.
 */
package com.zennolor.MobileSoftphone;

interface OnClick {
    public void notifyOnFriendClick();
    public void addObserver(Dtmfpad.Observer observer);
    public void deleteObserver(Dtmfpad.Observer observer);
}
