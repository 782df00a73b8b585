// Stand-in for the platform number generator's table constants (none is used by the module).
package kd.bos.generator.constants;

public interface TableConstants {
}
