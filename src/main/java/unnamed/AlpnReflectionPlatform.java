/*
 * Lets ALPN be configured on an SSLSocket through static methods and interface classes supplied as
 * reflection handles. configureTlsExtensions turns the requested protocols into tokens and passes
 * the socket plus a dynamic proxy to one method. afterHandshake passes the socket to the other
 * method. Any reflection failure is rethrown as an AssertionError.
 */
package unnamed;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;

public final class AlpnReflectionPlatform extends AlpnPlatform {
    public final Method handshakeCompleteMethod;
    public final Class orImplClass;
    public final Class protocolsClass;
    public final Method setAlpnProtocolsMethod;

    /**
     * The second Method argument is accepted but not kept.
     */
    public AlpnReflectionPlatform(Method method, Method method2, Method method3, Class cls, Class cls2) {
        this.setAlpnProtocolsMethod = method;
        this.handshakeCompleteMethod = method3;
        this.orImplClass = cls;
        this.protocolsClass = cls2;
    }

    @Override
    public final void afterHandshake(SSLSocket socket) {
        try {
            // The null receiver means the method is invoked as a static method.
            this.handshakeCompleteMethod.invoke(null, socket);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new AssertionError();
        }
    }

    @Override
    public final void configureTlsExtensions(SSLSocket socket, String str, List list) {
        // Every element must be an HttpProtocol or the cast throws ClassCastException; HTTP_1_0 is
        // left out, so [HTTP_1_0, HTTP_1_1] yields only the HTTP_1_1 token.
        ArrayList arrayList = new ArrayList(list.size());
        for (Object element : list) {
            HttpProtocol protocol = (HttpProtocol) element;
            if (protocol != HttpProtocol.HTTP_1_0) {
                arrayList.add(protocol.token);
            }
        }
        try {
            // The proxy is created with AlpnPlatform's class loader and implements both stored
            // classes, and every call on it is handled by a ProtocolSelector built over the token
            // list.
            this.setAlpnProtocolsMethod.invoke(null, socket, Proxy.newProxyInstance(AlpnPlatform.class.getClassLoader(), new Class[]{this.orImplClass, this.protocolsClass}, new ProtocolSelector(arrayList)));
        } catch (InvocationTargetException | IllegalAccessException e) {
            throw new AssertionError(e);
        }
    }
}
