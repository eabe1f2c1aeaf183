/*
 * Holds four strings fixed at construction, with no setters, so an entry never changes once built.
 * The constructor takes them in the order area, district, name, address.
 */
package com.ixbetec.tachymns.apis;

/**
 * An assembly with its district, area and address, and toString returns the assembly name.
 */
public class AssemblyEntry {
    private String area;
    private String district;
    private String assemblyName;
    private String address;

    public AssemblyEntry(String area, String district, String assemblyName, String address)
    {
        this.area = area;
        this.district = district;
        this.assemblyName = assemblyName;
        this.address = address;
    }

    public String getArea()
    {
        return area;
    }

    public String getDistrict()
    {
        return district;
    }

    public String getAssemblyName()
    {
        return assemblyName;
    }

    public String getAddress()
    {
        return address;
    }

    /**
     * Lets a widget that renders items by toString, such as a list or spinner adapter, show just
     * the name.
     */
    public String toString()
    {
        return assemblyName;
    }
}
