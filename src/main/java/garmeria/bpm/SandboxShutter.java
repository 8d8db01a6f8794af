package garmeria.bpm;

/**
 * SandboxShutter - An object that helps describe what Java classes can and
 * cannot be access by scripts executed inside the script sandbox.
 *
 */
public interface SandboxShutter {
    /**
     * Check if the given class can be accessed by the "guest"
     * program.
     *
     * @param clazz The class that shall be checked.
     * @return Whether the given class should be accessible by the guest.
     */
    public boolean allowClassAccess(final Class<?> clazz);
    /**
     * Check if access of the given object's field should be allowed for the
     * "guest" program.
     *
     * @param clazz  The class for which a field access will be performed.
     * @param target The target object of that field access.
     * @param name   The name of the field.
     * @return Whether the given field access of the given object's class should be
     * granted to the guest.
     */
    public boolean allowFieldAccess(final Class<?> clazz,
                                    final Object target, final String name);
    /**
     * Check if access of the given object's method should be allowed for the
     * "guest" program.
     *
     * @param clazz  The class for which a method access will be performed.
     * @param target The target object of that method access.
     * @param name   The name of the method.
     * @return Whether the given method access of the given object's class should be
     * granted to the guest.
     */
    public boolean allowMethodAccess(final Class<?> clazz,
                                     final Object target, final String name);
    /**
     * Check if access of the given static field should be allowed for the
     * "guest" program.
     *
     * @param clazz The class for which a field access will be performed.
     * @param name  The name of the static field.
     * @return Whether the given static access of the given object's class should be
     * granted to the guest.
     */
    public boolean allowStaticFieldAccess(final Class<?> clazz,
                                          final String name);
    /**
     * Check if access of the given static method should be allowed for the
     * "guest" program.
     *
     * @param clazz The class for which a method access will be performed.
     * @param name  The name of the static method.
     * @return Whether the given static access of the given object's class should be
     * granted to the guest.
     */
    public boolean allowStaticMethodAccess(final Class<?> clazz, final String name);
}
