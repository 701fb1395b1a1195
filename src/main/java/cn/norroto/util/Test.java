/*
 * Prints the fully qualified name of each class that FileUtil.getDefaultClass returns, one per
 * line.
 */
package cn.norroto.util;

public class Test {
    public static void main(String[] args){
        for (Class clazz : FileUtil.getDefaultClass())
            System.out.println(clazz.getName());
    }
}
