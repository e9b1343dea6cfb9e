/*
 * Push receiver that adds nothing to PushReceiver and inherits its behaviour.
 */
package fr.elromex.freeapps365.activities;

import com.galvenor.appgratis.push.PushReceiver;

public class AppPushReceiver extends PushReceiver {

}
