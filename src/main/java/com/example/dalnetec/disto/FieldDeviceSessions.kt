package com.example.dalnetec.disto

/** Tear down the GATT/SPP links of all field-device controllers. */
fun disconnectAllFieldDevices() {
    // Every controller is closed, whichever kind is currently selected.
    DistoBleController.disconnect()
    DistoXbleBleController.disconnect()
    Sap5BleController.disconnect()
    BricBleController.disconnect()
    CavwayBleController.disconnect()
    SppDistoController.disconnect()
}
