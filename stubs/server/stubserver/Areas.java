// Part of the server stand-in for the app's server (stubs/): the list of method areas.
package stubserver;

/** Each area class registers its methods here; new areas add one line. */
final class Areas {
    private Areas() {}

    static void registerAll(StubServer server) {
        LoginMethods.register(server);
        ExchangeMethods.register(server);
        StoreMethods.register(server);
        PayMethods.register(server);
        TransferMethods.register(server);
        AccountMethods.register(server);
        MainMethods.register(server);
    }
}
