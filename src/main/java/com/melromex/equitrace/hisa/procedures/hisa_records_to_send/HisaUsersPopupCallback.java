/*
 * Lets HisaUsersPopup ask its host activity to reload its lists and title.
 */
package com.melromex.equitrace.hisa.procedures.hisa_records_to_send;

public interface HisaUsersPopupCallback {

    public void refreshLists();
    public void refreshTitle();

}
