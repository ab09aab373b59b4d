#!/usr/bin/env bash
# Starts the three stand-ins (manager 8443, node 4001, log collector 8081) in the background,
# each only where its port does not answer yet, and waits until all answer.
# Their output goes to stubs/<Name>.log; the collector keeps the audit records in stubs/collector.log.
cd "$(dirname "$0")/.."
start() {
	if ! (exec 3<>"/dev/tcp/127.0.0.1/$2") 2>/dev/null; then
		nohup java "stubs/$1.java" > "stubs/$1.log" 2>&1 &
	fi
}
start ManagerStub 8443
start NodeStub 4001
start LogCollectorStub 8081
for port in 8443 4001 8081; do
	for _ in $(seq 60); do
		(exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null && break
		sleep 1
	done
	(exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null || { echo "stand-in on port $port did not start" >&2; exit 1; }
done
echo "stand-ins answer on 8443, 4001 and 8081"
