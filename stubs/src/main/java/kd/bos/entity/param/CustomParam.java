// Stand-in for the platform's custom system parameter request
package kd.bos.entity.param;

public class CustomParam {
}
