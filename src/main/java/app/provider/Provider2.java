package app.provider;

/** Supplies an instance on demand (the injector's provider; also named provider.Provider2). */
public interface Provider2 {
    Object get();
}
