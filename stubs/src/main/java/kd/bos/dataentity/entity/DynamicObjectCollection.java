package kd.bos.dataentity.entity;

import java.util.ArrayList;

/**
 * Stand-in for the platform's collection of data objects (query rows or entry rows).
 */
public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;
}
