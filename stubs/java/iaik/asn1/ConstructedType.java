/*
 * Stand-in for iaik.asn1.ConstructedType (an ASN.1 value made of components, in the iaik
 * toolkit, which no registry serves).
 */
package iaik.asn1;

import java.util.Vector;

public abstract class ConstructedType extends ASN1Object {

    final Vector components = new Vector();

    public void addComponent(ASN1Object component) {
        components.addElement(component);
    }

    public ASN1Object getComponentAt(int index) {
        return (ASN1Object) components.elementAt(index);
    }
}
