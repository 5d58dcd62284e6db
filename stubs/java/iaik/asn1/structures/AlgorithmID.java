/*
 * Stand-in for iaik.asn1.structures.AlgorithmID (the iaik toolkit's algorithm identifier, which
 * no registry serves). The provider only loads this class by name, so it holds nothing.
 */
package iaik.asn1.structures;

public class AlgorithmID {
}
