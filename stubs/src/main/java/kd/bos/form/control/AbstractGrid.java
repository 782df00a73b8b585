// Stand-in for the platform's grid control (entry grids and list grids)
package kd.bos.form.control;

public class AbstractGrid extends Control {
}
