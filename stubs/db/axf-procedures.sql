-- Sample procedure for UpdateTaskFromProcedureCommand: looks up the vendor named by the payload's
-- VendorId. rc 1: data is the vendor name; rc 0: no such vendor; rc -1: no VendorId in the payload.
CREATE TABLE IF NOT EXISTS axf_vendor (vendor_id text PRIMARY KEY, vendor_name text NOT NULL);
INSERT INTO axf_vendor VALUES ('V100', 'Acme Supplies'), ('V200', 'Northwind Paper')
    ON CONFLICT (vendor_id) DO NOTHING;

CREATE OR REPLACE FUNCTION axf_vendor_lookup(payload text, OUT rc integer, OUT data text, OUT msg text)
AS $$
DECLARE
    vid text := (xpath('//VendorId/text()', payload::xml))[1]::text;
BEGIN
    IF vid IS NULL THEN
        rc := -1;
        msg := 'No VendorId in the payload';
        RETURN;
    END IF;
    SELECT vendor_name INTO data FROM axf_vendor WHERE vendor_id = vid;
    rc := CASE WHEN data IS NULL THEN 0 ELSE 1 END;
    msg := 'Vendor ' || vid || CASE WHEN data IS NULL THEN ' not found' ELSE ' found' END;
END
$$ LANGUAGE plpgsql;
