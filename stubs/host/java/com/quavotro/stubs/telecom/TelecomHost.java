// Stand-in for Android's Telecom service, for runs under Robolectric, whose TelecomManager,
// InCallService and Call shadows keep state but answer no in-call command. It gives the app the
// dialer role, registers SIMs, binds the default dialer's InCallService as Telecom does,
// hands it calls and, like Telecom, moves a call on when the in-call UI answers, rejects or ends it
// (later, on the main looper, as Telecom's updates arrive). The DTMF tones sent are kept.
package com.quavotro.stubs.telecom;

import static org.robolectric.Shadows.shadowOf;

import android.app.role.RoleManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.telecom.Call;
import android.telecom.DisconnectCause;
import android.telecom.InCallAdapter;
import android.telecom.InCallService;
import android.telecom.Phone;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.android.internal.telecom.IInCallAdapter;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.CallDetailsBuilder;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One bound InCallService and its calls, each known by its Telecom id.
 */
public final class TelecomHost {
    private final ServiceController<? extends InCallService> controller;
    public final InCallService service;
    /** Every DTMF tone the in-call UI played, in order. */
    public final StringBuilder tones = new StringBuilder();
    private final Map<String, Call> calls = new HashMap<>();
    private final Handler telecom = new Handler(Looper.getMainLooper());
    private int added;

    private TelecomHost(ServiceController<? extends InCallService> controller) {
        this.controller = controller;
        this.service = controller.get();
    }

    /**
     * The user made the app the phone app: it holds the dialer role and Telecom's default dialer
     * is its package.
     */
    public static void holdDialerRole(Context context) {
        RoleManager roles = context.getSystemService(RoleManager.class);
        shadowOf(roles).addAvailableRole(RoleManager.ROLE_DIALER);
        shadowOf(roles).addHeldRole(RoleManager.ROLE_DIALER);
        shadowOf(context.getSystemService(TelecomManager.class)).setDefaultDialerPackage(context.getPackageName());
    }

    /**
     * The SIM in slot (0, 1...) named name: its subscription and its call-capable account for tel:
     * numbers, as the telephony stack registers them.
     */
    public static PhoneAccountHandle registerSim(Context context, int slot, String name) {
        int subscription = slot + 1;
        PhoneAccountHandle handle = new PhoneAccountHandle(
                new ComponentName("com.android.phone", "com.android.services.telephony.TelephonyConnectionService"),
                String.valueOf(subscription));
        context.getSystemService(TelecomManager.class).registerPhoneAccount(PhoneAccount.builder(handle, name)
                .setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER | PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION)
                .addSupportedUriScheme(PhoneAccount.SCHEME_TEL).setIsEnabled(true).build());
        shadowOf(context.getSystemService(TelephonyManager.class)).setPhoneAccountHandleSubscriptionId(handle, subscription);
        SubscriptionManager subscriptions = context.getSystemService(SubscriptionManager.class);
        List<SubscriptionInfo> active = new ArrayList<>(subscriptions.getActiveSubscriptionInfoList());
        active.add(SubscriptionInfoBuilder.newBuilder().setId(subscription).setSimSlotIndex(slot)
                .setDisplayName(name).buildSubscriptionInfo());
        shadowOf(subscriptions).setActiveSubscriptionInfoList(active);
        return handle;
    }

    /**
     * Binds the in-call service as Telecom does while the app is the default dialer.
     */
    public static TelecomHost bind(Class<? extends InCallService> serviceClass) {
        return new TelecomHost(Robolectric.buildService(serviceClass, new Intent(InCallService.SERVICE_INTERFACE)).create());
    }

    /** Telecom unbinds once no call is left. */
    public void unbind() {
        controller.destroy();
    }

    /** A call from number, ringing. */
    public Call incoming(String number) {
        return add(number, Call.STATE_RINGING);
    }

    /** A call the user placed to number, dialling. */
    public Call outgoing(String number) {
        return add(number, Call.STATE_DIALING);
    }

    private Call add(String number, int state) {
        String id = "TC@" + (++added);
        Call call = ReflectionHelpers.callConstructor(Call.class,
                ClassParameter.from(Phone.class, ReflectionHelpers.getField(service, "mPhone")),
                ClassParameter.from(String.class, id),
                ClassParameter.from(InCallAdapter.class, new InCallAdapter(adapter())),
                ClassParameter.from(String.class, service.getPackageName()),
                ClassParameter.from(int.class, service.getApplicationInfo().targetSdkVersion));
        shadowOf(call).setDetails(CallDetailsBuilder.newBuilder().setHandle(Uri.fromParts("tel", number, null))
                .setState(state).build());
        shadowOf(call).setState(state);
        calls.put(id, call);
        shadowOf(service).addCall(call);
        service.onCallAdded(call);
        return call;
    }

    /** The call's new state reaches the in-call service. */
    public void setState(Call call, int state) {
        shadowOf(call).setDetails(CallDetailsBuilder.newBuilder(call.getDetails()).setState(state).build());
        shadowOf(call).setState(state);
        shadowOf(call).triggerStateChanged(state);
    }

    /**
     * The call ends with the cause's code (DisconnectCause.MISSED, LOCAL, REMOTE, REJECTED...)
     * and Telecom removes it. A call already removed stays so.
     */
    public void disconnect(Call call, int cause) {
        if (!calls.containsValue(call)) {
            return;
        }
        shadowOf(call).setDetails(CallDetailsBuilder.newBuilder(call.getDetails())
                .setDisconnectCause(new DisconnectCause(cause)).build());
        setState(call, Call.STATE_DISCONNECTED);
        List<Call> held = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "mPhone"), "mCalls");
        held.remove(call);
        calls.values().remove(call);
        service.onCallRemoved(call);
    }

    /** Telecom's end of the in-call UI's commands on a call. */
    private IInCallAdapter adapter() {
        return (IInCallAdapter) Proxy.newProxyInstance(IInCallAdapter.class.getClassLoader(),
                new Class<?>[]{IInCallAdapter.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    Call call = args != null && args.length > 0 && args[0] instanceof String
                            ? calls.get((String) args[0]) : null;
                    switch (call == null ? "" : method.getName()) {
                        case "answerCall":
                            telecom.post(() -> setState(call, Call.STATE_ACTIVE));
                            break;
                        case "rejectCall":
                        case "rejectCallWithReason":
                            telecom.post(() -> disconnect(call, DisconnectCause.REJECTED));
                            break;
                        case "disconnectCall":
                            telecom.post(() -> disconnect(call, call.getState() == Call.STATE_RINGING
                                    ? DisconnectCause.REJECTED : DisconnectCause.LOCAL));
                            break;
                        case "playDtmfTone":
                            tones.append((char) args[1]);
                            break;
                        default:
                            break;
                    }
                    return null;
                });
    }
}
