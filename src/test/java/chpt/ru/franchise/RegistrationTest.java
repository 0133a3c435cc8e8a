/*
 * Robolectric tests of registering a device, authorizing it and cancelling its registration, plus
 * the phone-state permission that decides the device id sent to the server. Each test resets the
 * local FranchiseServer through Host.server() and launches MainActivity. When nothing is
 * registered, the launch shows the registration dialog first. Results are checked in the shared
 * preferences, the drawer and toolbar items, the toasts and the server's own answers to AUTHORIZE.
 */
package chpt.ru.franchise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.widget.EditText;

import chpt.ru.franchise.utility.HttpService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    /**
     * Types into the registration dialog's three fields and presses its positive button, then runs
     * the looper so that the click's posted work runs.
     */
    private static void fill(Dialog dialog, String name, String address, String phone) {
        ((EditText) dialog.findViewById(R.id.etContragentName)).setText(name);
        ((EditText) dialog.findViewById(R.id.etContragentAddress)).setText(address);
        ((EditText) dialog.findViewById(R.id.etPhone)).setText(phone);
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
    }

    @Test
    public void registerSendsTheRequestAndSavesTheRegistration() {
        franchise.FranchiseServer server = Host.server();
        MainActivity activity = Host.launch();
        // The dialog on top right after the launch is the registration dialog, because no
        // registration is saved yet.
        fill(ShadowDialog.getLatestDialog(), "Пельмешка", "ул. Ленина, 5", Host.PHONE);

        Host.waitForToast(Host.string(R.string.register_sended));
        assertTrue(activity.sp.getBoolean("isRegistred", false));
        assertEquals(Host.PHONE, activity.sp.getString("PhoneNumber", ""));
        // server.registrations records each REGISTER the server received, in order, so index 0 is
        // this test's request.
        assertEquals("Пельмешка", server.registrations.get(0).get("name"));
        assertEquals(1, Host.call("AUTHORIZE", Host.PHONE).optInt("success"));
    }

    @Test
    public void registerWithAnEmptyFieldSendsNothing() {
        franchise.FranchiseServer server = Host.server();
        MainActivity activity = Host.launch();
        fill(ShadowDialog.getLatestDialog(), "Пельмешка", "", Host.PHONE);

        // An empty address stops the request before it is sent: nothing reaches the server and
        // nothing is saved.
        assertEquals(Host.string(R.string.all_fields_must_be), ShadowToast.getTextOfLatestToast());
        assertTrue(server.registrations.isEmpty());
        assertFalse(activity.sp.getBoolean("isRegistred", false));
    }

    @Test
    public void authorizeOnResumeSavesRightsAndSwitchesTheScreen() {
        Host.server();
        MainActivity activity = Host.authorized(Host.PHONE);

        // The rights come from this client's authorization reply and are saved under these
        // preference keys.
        for (String right : new String[]{"createorder", "deleteorder", "debt", "changeaddr"})
            assertTrue(right, activity.sp.getBoolean(right, false));
        Menu drawer = activity.navView.getMenu();
        assertTrue(drawer.findItem(R.id.add_order).isVisible());
        assertFalse(drawer.findItem(R.id.send_register).isVisible());
        assertFalse(activity.lock.isVisible());
        assertTrue(activity.feedBack.isVisible());
        // One order is the data file's order for this client on the first working day.
        assertEquals(1, activity.orders.size());
    }

    @Test
    public void refusedAuthorizationShowsTheServersMessage() {
        Host.server();
        Host.registered(Host.PHONE);
        // The registration is dropped on the server only, so the app still believes it is
        // registered and sends AUTHORIZE on launch; the toast text is the server's refusal
        // message.
        Host.call("CANCEL_REGISTER", Host.PHONE);
        MainActivity activity = Host.launch();

        Host.waitForToast("Телефон не зарегистрирован на этом устройстве");
        assertFalse(activity.isAuthorized);
        assertTrue(activity.lock.isVisible());
    }

    @Test
    public void cancelRegistrationDropsTheBindingAndTheAuthorizedItems() {
        Host.server();
        MainActivity activity = Host.authorized(Host.PHONE);
        activity.navView.getMenu().performIdentifierAction(R.id.cancel_reg, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Host.waitForToast(Host.string(R.string.register_canceled));
        // The default true makes this prove that the flag was written as false, not merely left
        // unset.
        assertFalse(activity.sp.getBoolean("isRegistred", true));
        assertFalse(activity.navView.getMenu().findItem(R.id.cancel_reg).isVisible());
        assertTrue(activity.navView.getMenu().findItem(R.id.send_register).isVisible());
        assertEquals(0, Host.call("AUTHORIZE", Host.PHONE).optInt("success"));

        // drawer "authorize" while unregistered: the refusal opens the registration dialog
        activity.navView.getMenu().performIdentifierAction(R.id.authorize, 0);
        // The refusal now opens the registration dialog, which is recognized by its phone field.
        Host.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.etPhone) != null
                && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void phoneStatePermissionIsAskedOnceAndItsRefusalClosesTheApp() {
        Host.server();
        MainActivity activity = Host.launch();
        // The launch asks for READ_PHONE_STATE, and the permission callback is then driven by
        // hand.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_READ_PHONE_STATE,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.idle();
        // After a refusal, pressing the dialog's positive button finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void grantedPermissionTakesTheTelephonyIdElseAndroidId() {
        Host.server();
        MainActivity activity = Host.launch();
        String[] permission = {Manifest.permission.READ_PHONE_STATE};
        int[] granted = {PackageManager.PERMISSION_GRANTED};

        activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_READ_PHONE_STATE, permission, granted);
        // No telephony device id is set yet, so the id falls back to the ANDROID_ID that
        // Host.server() gave the device.
        assertEquals(Host.DEVICE, HttpService.android_id);

        shadowOf(activity.getSystemService(android.telephony.TelephonyManager.class)).setDeviceId("356938035643809");
        activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_READ_PHONE_STATE, permission, granted);
        assertEquals("356938035643809", HttpService.android_id);

        // Reading the device id throws on newer releases: ANDROID_ID stands in, here and in HttpService.
        shadowOf(activity.getSystemService(android.telephony.TelephonyManager.class)).setReadPhoneStatePermission(false);
        activity.onRequestPermissionsResult(MainActivity.MY_PERMISSIONS_REQUEST_READ_PHONE_STATE, permission, granted);
        assertEquals(Host.DEVICE, HttpService.android_id);
        // The static is first set to the telephony id so that the next assertion proves the
        // HttpService constructor set it again from ANDROID_ID.
        HttpService.android_id = "356938035643809";
        new HttpService(activity);
        assertEquals(Host.DEVICE, HttpService.android_id);
    }
}
