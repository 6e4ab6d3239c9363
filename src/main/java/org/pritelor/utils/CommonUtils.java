package org.pritelor.utils;

import java.lang.reflect.Field;
import java.util.List;

public class CommonUtils {

    // Returns true if any declared field not listed in exceptProperties is null
    public static boolean checkObjFieldIsNull(Object obj, List<String> exceptProperties) {
        boolean flag = false;
        try {
            for (Field f : obj.getClass().getDeclaredFields()) {
                System.out.println(f.getName());
                if (null == exceptProperties || !exceptProperties.contains(f.getName())) {
                    f.setAccessible(true);
                    if (f.get(obj) == null) {
                        flag = true;
                        break;
                    }
                }
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return flag;
    }


    // Same size and list1 contains every element of list2
    public static boolean equalList(List list1, List list2) {
        return list1.size() == list2.size() && list1.containsAll(list2);
    }

}
